/*
 * Drives the game's front-end menu: an option list, a three-character carousel, a level picker,
 * scrolling about, help and intro text, and win and lose screens. update runs once per tick, turns
 * the shared KeyState flags into one-shot direction, select and back inputs, and advances the
 * state machine held in state. paint draws the background and then paintState's view of that
 * state, using transitionProgress to animate carousel slides and its own frameCounter for
 * blinking. The constructor loads the sprites before paint can draw, and a false result from
 * update ends the menu.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen {
   public boolean soundEnabled = false;

   
   /**
    * State codes for the machine in state. The intro uses the bare value 6, and options map to
    * states as 3+menuIndex, so ABOUT_SCROLLING and HELP_SCROLLING must stay 4 and 5.
    */
   static final int OPTION = 1;
   
   /**
    * In character select, currentIndex is the carousel rotation shown at rest and targetIndex is
    * the rotation being animated toward. They match when idle, and currentIndex takes targetIndex
    * once a slide finishes.
    */
   public int targetIndex = 1;
   public int currentIndex = 1;

   static final int SELECT = 2;

   static final int LEVELSELECT = 3;

   static final int ABOUT_SCROLLING = 4;


   /**
    * One-based chosen level, kept from 1 to unlocked+1 and never above 6 by the up and down
    * handling.
    */
   public int levelIndex = 1;


   static final int HELP_SCROLLING = 5;
   public int state = OPTION;
   public boolean exitRequested = false;
   /**
    * Level rows with an index up to this value show their names, and it bounds how far levelIndex
    * can go.
    */
   private int unlocked; 
   
   static final int LOSE = 7;
   static final int WIN = 8;
   static final int WIN_SCROLLING = 9;
   
   int menuIndex = 0;
   
   /**
    * State to enter when a carousel slide ends. The select handler copies the current state into
    * it.
    */
   int pendingState = OPTION;
   boolean movingRight = false;
   boolean movingLeft = false;
   /**
    * Slide progress in 1/256 steps, raised by 32 per update, so a slide lasts eight updates.
    * paintState uses it as the interpolation weight.
    */
   int transitionProgress = 0;
   /**
    * Per-state counter: the intro and win screens count updates in it, and the lose screen counts
    * certain paints in it.
    */
   int stateTimer;
  
   private boolean assetsLoaded = false;
   int width;
   int height;
   KeyState keys;
   Sprite arrowSprite;
   Sprite titleImage;
   Sprite[] characterSprites = new Sprite[3];
   
   /**
    * Three x,y anchor points for the character carousel, one pair per slot.
    */
   int[] anchorPositions = { 31,156, 135,181, 81,203 };
   int[] bobOffsets = { 11,0, 11,-5, 10,0 };
   
   int frameCounter = 0;
   
   Sprite menuBackground;
   Sprite loseImage;
   Sprite winImage;
   
   /**
    * update and paint each set their own flag while running and spin until the other's flag is
    * clear.
    */
   volatile boolean updating = false;
   volatile boolean painting = false;
   
   /**
    * positions holds each character's interpolated foot point, and drawPositions holds the
    * matching top-left corner used to draw it.
    */
   int[] positions = new int[3*2];
   int[] drawPositions = new int[3*2];

   /**
    * Vertical offset of the about and help text, kept between -400 and 0.
    */
   private int scrollY;
   private int lineSpacing=20 ;
   private int y;
   private int blinkTimer;
   
   /**
    * Loads every sprite before setting assetsLoaded, which paint checks before drawing anything.
    */
   public MenuScreen(int width, int height, int unlocked, KeyState keys) {
      
      this.width = width;
      this.height = height;
      this.unlocked = unlocked;
      this.keys = keys;
      
      arrowSprite = new Sprite("/gfx/menuscreen_arrow.png", 6, 1, true);
      characterSprites[0] = new Sprite("/gfx/menusprite_dwarf.png", 1, 1, true);
      characterSprites[1] = new Sprite("/gfx/menusprite_elve.png", 1, 1, true);
      characterSprites[2] = new Sprite("/gfx/menusprite_wizard.png", 1, 1, true);
      titleImage = new Sprite("/gfx/title.png", 1, 1, true);
      menuBackground = new Sprite("/gfx/Menuscreen.png", 1, 1, true);
      loseImage = new Sprite("/gfx/loosescreen_youlose.png", 1, 1, false);
      winImage = new Sprite("/gfx/winscreen_you_win.png", 1, 1, false);

      assetsLoaded = true;
   }
   
	/**
	 * Drops all sprite, array and input references. update reads keys and paintState reads the
	 * sprites and arrays, so neither may run afterwards.
	 */
	void releaseResources()	{
		keys = null;
		arrowSprite = null;
		titleImage = null;
		characterSprites = null;
		anchorPositions = null;
		bobOffsets = null;
		menuBackground = null;
		loseImage = null;
		winImage = null;
		positions = null;
		drawPositions = null;
	}

   
   /**
    * Runs one menu tick. It returns false when the menu is done, either on exit (exitRequested
    * set) or on confirming a level (exitRequested left as is), and true otherwise.
    */
   public synchronized boolean update() {
      
      while (painting) {
         
      }
      
      updating = true;      
      
      // Digit keys double as directions, with diagonals counting for both axes: 1 is up and left,
      // 3 is up and right, 7 is down and left, and 9 is down and right.
      boolean up = keys.up | keys.keyStates[1]
          | keys.keyStates[2] | keys.keyStates[3];

      boolean down = keys.down | keys.keyStates[7]
            | keys.keyStates[8] | keys.keyStates[9];

      boolean left = keys.left | keys.keyStates[1]
        | keys.keyStates[4] | keys.keyStates[7];

      boolean right = keys.right | keys.keyStates[3]
        | keys.keyStates[6] | keys.keyStates[9];

      boolean select = keys.fire | keys.keyStates[5]
          | keys.leftSoftKey;
      
      // Key 5 raises both select and back, so any branch that checks both depends on the order of
      // its checks.
      boolean back = keys.rightSoftKey | keys.keyStates[5];

      // Clearing every flag after reading makes each press act on one update only, so a held key
      // does not repeat.
      for (int i = 0; i < 10; i++)
         keys.keyStates[i] = false;
      keys.up = false;
      keys.down = false;
      keys.left = false;
      keys.right = false;
      keys.fire = false;
      keys.leftSoftKey = false;
      keys.rightSoftKey = false;
      
      // While a carousel slide runs, input is ignored. After eight updates progress reaches 256,
      // the slide stops, and the pending state and target rotation take effect.
      if (movingRight || movingLeft) {
         transitionProgress += 32;
         if (transitionProgress >= 256) {
            movingRight = false;
            movingLeft = false;
            transitionProgress = 0;
            state = pendingState;
            currentIndex = targetIndex;
         }
      }
      else {
         switch (state) {
            case OPTION: // menu
               stateTimer = 0;
               // menuIndex wraps over the five options 0 to 4, so up from 0 goes to 4 and down
               // from 4 goes back to 0.
               if (up) 
            	   if (--menuIndex == -1) menuIndex = 4;
               if (down) 
            	   if (++menuIndex == 5) menuIndex = 0;
               if (select) {
               		// Option 0 enters character select, and options 1, 2 and 3 become states 4, 5
               		// and 6 (about, help, intro). Option 4 sets exitRequested and returns at once.
               		if (menuIndex == 0)
               			state = SELECT;
               		else 
                       	state = 3+menuIndex;
                   	if (menuIndex == 4) {
                   		exitRequested = true;
                   		updating = false;
                   		return false;
                   	}                   		
                   	transitionProgress = 0;
                   
                   	scrollY = 0;
                	
               }
               break;
            case SELECT: // character select
            
   			if (select) {
                  		state = LEVELSELECT;
                  		transitionProgress = 0;          			
   			}
            	  if (right) {
                  		// Right turns the carousel back one step, wrapping 0 to 2; left turns it
                  		// forward, wrapping 2 to 0. pendingState takes the state as it stands at
                  		// that moment.
                  		pendingState = state;
                  		transitionProgress = 0;
                  		targetIndex = currentIndex -1;
                  		if (targetIndex == -1) {
                  			targetIndex = 2;
                  		}
                  		movingLeft = true;
                  }
               	  if (left) {
                  		pendingState = state;
                  		transitionProgress = 0;
                  		targetIndex = currentIndex +1;
                  		if (targetIndex == 3) {
                  			targetIndex = 0;
                  		}
                  		movingRight = true;
               	  }
                  // The !select guard keeps key 5, which raises both flags, from undoing the move
                  // to level select made above.
                  if (back && !select) {
                  		state = OPTION;
                  		transitionProgress = 0;
                  }
                  break;
                  
            case LEVELSELECT: // levelselect
               if (back) {
	               state = SELECT;
	               transitionProgress = 0;
               }
               
               // Confirming returns false with exitRequested unchanged, so a caller can tell it
               // from exit by that flag; levelIndex holds the choice.
               if (select) {
                  updating = false;
                  return false;
               }
               // Up moves only when unlocked is above 0. Stepping below 1 wraps to unlocked+1,
               // capped at 6; for example, with unlocked 2, level 1 becomes 3.
               if (up) {
            	   if (unlocked >0)
	    		   if (--levelIndex == 0) {
	    			   levelIndex = unlocked+1;
	    			   if (levelIndex > 6) {
	    				   levelIndex = 6;
	    			   }
	    		   }
               }
               // Down wraps to 1 once past unlocked+1 or past 6; for example, with unlocked 2,
               // level 3 becomes 1.
               if (down) {
	            	if (++levelIndex > unlocked+1) { 
	             		levelIndex = 1;
	           		}
	             	if (levelIndex > 6) {
	         			levelIndex = 1;
	           		}
       		   }
               
               break;
            case ABOUT_SCROLLING:
            case HELP_SCROLLING:
            		
        			// Each press shifts the text by one line. Up stops at the top, while scrolling
        			// down past -400 (21 presses of 20 pixels) jumps back to the top.
        			if (up) {
        				scrollY += lineSpacing;
        				if (scrollY > 0) scrollY = 0;
        			}
        			if (down) {
        				scrollY -= lineSpacing;
        				if (scrollY < -400) scrollY = 0;
        			}
               if (back) {
            	   state = OPTION;
            	   transitionProgress = 0;
               }
               break;
            case 6: // intro
               // The intro counts updates and returns to the menu after 675 of them or on back.
               // paintState moves its text up one pixel per count.
               stateTimer++;
               if (back || (stateTimer >= 675 && state == 6)) {
                  state = OPTION;
                  transitionProgress = 0;
               }
               break;
            case LOSE:
               if (back) {
                  state = LEVELSELECT;
               }
               break;
   			case WIN:
   				stateTimer++;
   				// Back only works once more than 30 updates have passed, and the screen leaves on
   				// its own at 665.
   				if (back && stateTimer > 30 || stateTimer >= 665) {
   					state = OPTION;
   				}
   				break;
            // Resets the timer and passes straight to the win screen, so its text crawl starts at
            // the bottom of the screen.
            case WIN_SCROLLING:
            	stateTimer = 0;
            	state = WIN;
            	break;
         }
      }
      
      updating = false;
      return true;
   }
   
   void paintState(Graphics g, int id, int movement) {
      
      // Arrow animation frame: each value lasts four paints, and the cycle 0,1,2,3 becomes
      // 0,1,2,1, so the animation plays forward and then back.
      int arrowPulse = ((frameCounter>>2) % 4);
      if (arrowPulse == 3) arrowPulse = 1;
      
      switch (id) {
      case ABOUT_SCROLLING:
    	  
    	  g.setClip(0,0,240,320);
    	  // y walks down from scrollY one line at a time, so a negative scrollY lifts the whole
    	  // block.
    	  y = scrollY;
    	  g.setColor(0xffffff);
    	  
    	  g.drawString("关 于",2,y+14,Graphics.TOP|Graphics.LEFT);
    	  y += 35;
    	  g.setColor(0xff0000);
    	  g.drawString("游戏名称",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("大内密探零零发",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xff0000);
    	  g.drawString("游戏版本",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("V1.0.0",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xff0000);
    	  g.drawString("服务提供商",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("示例通信",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xff0000);
    	  g.drawString("客服电话",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("010-00000000",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xff0000);
    	  g.drawString("E-MAIL",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("service@provider.example",2,y,Graphics.TOP|Graphics.LEFT);
    	  
    	  break;
      case HELP_SCROLLING:
    	  
    	  g.setClip(0,0,240,320);
    	  y = scrollY;
    	  g.setColor(0xff0000);
    	  
    	  g.drawString("",10,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xff0000);
    	  g.drawString("操作说明",2,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("方向键和2，4，6，8，7",5,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("，9键控制主角移动！",5,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("1，3键控制主角后退！",5,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("OK键和5键攻击！",5,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("左软键为确定！",5,y,Graphics.TOP|Graphics.LEFT);
    	  y+= lineSpacing;
    	  g.setColor(0xffff00);
    	  g.drawString("右软键暂停、返回！",5,y,Graphics.TOP|Graphics.LEFT);
    	  
    	  break;
      case LEVELSELECT:
         
         
         
         // Six level rows 27 pixels apart. Rows up to unlocked show their names, and later rows
         // show the entry at index 6.
         for (int i=0; i < 6; i++) {
            String[] mapNames = { 
    		    "书 房",
    		    "集 市",
    		    "山 谷",
    		    "寺 庙", 
    		    "山 洞", 
    		    "密 道",
    		    "未知"
            };
        
            int arrowMargin = 50 ;
            int rowTop = 25 + i*27 ;
            int rowOffset = 0 ;
            int y = rowTop + rowOffset;
            
            //create clip rect
            g.setClip(0,0,240,320);
            
            g.setColor(0xffffff); 
            if (i<=unlocked)
            	g.drawString(mapNames[i],120,y-3+56,Graphics.TOP|Graphics.HCENTER);
            else
              	  g.drawString(mapNames[6],120,y-3+56,Graphics.TOP|Graphics.HCENTER);
            // levelIndex is one-based, so row levelIndex-1 gets the pair of arrows. The right
            // arrow uses frames 3 to 5 of the six-frame sprite.
            if (i == levelIndex-1) {
            
               arrowSprite.drawFrameLow(g, arrowMargin + movement,  y+1, arrowPulse);
               arrowSprite.drawFrameLow(g, 240 - arrowSprite.frameWidth + movement - arrowMargin, y+1,  3+arrowPulse);
            }
         }
         break;
      case OPTION:    
         
    	  titleImage.drawFrame(g, 32, 4);
    	  // MENU
         for (int i=0; i < 5; i++) {
   
            int arrowMargin = 50; 
            int rowTop =( 71 + i*22) ;
            int rowOffset = 10; 
            int y = rowTop + rowOffset;
      
            //create clip rect
            g.setClip(0,0,240 ,320);

           g.setColor(0xffffff);
            
            String[] menu = {
            		"开始",
            		"关于",
            		"帮助",
            		"介绍",
            		"退出",
            };
           	g.drawString(menu[i], 120, y+10+56, Graphics.BASELINE|Graphics.HCENTER);
            
            if (i == menuIndex) {
               arrowSprite.drawFrameLow(g, arrowMargin + movement,  y, arrowPulse);
               arrowSprite.drawFrameLow(g, 240 - arrowMargin - arrowSprite.frameWidth + movement, y,  3+arrowPulse);
            }
         }
         break;
      	case SELECT: 
      	
      	      //create clip rect
            g.setClip(0,0,240,320);
            // title
            blinkTimer += 20;
                	
            if (blinkTimer > 100) blinkTimer = 0;
                    
				g.setColor(0xffff00);
            if (blinkTimer == 20) {
            	g.drawString("<<选择角色>>",120,6, Graphics.TOP|Graphics.HCENTER);
            }     
            else if (blinkTimer == 40) {
            	g.drawString("<< 选择角色 >>",120,6, Graphics.TOP|Graphics.HCENTER);
            }
            else if (blinkTimer == 80) {
            	g.drawString("<<  选择角色  >>",120,6, Graphics.TOP|Graphics.HCENTER);
            }
            else if (blinkTimer == 100) {
            	g.drawString("<<  选择角色  >>",120,6, Graphics.TOP|Graphics.HCENTER);
            }
            else
            	g.drawString("<<选择角色>>",120,6, Graphics.TOP|Graphics.HCENTER);

				
				
            // interpolate each character between its current and target anchor
            int index = currentIndex;
            int targetIndex = this.targetIndex;
            
            
            for (int i=0; i < 3; i++) {
               int prevX = anchorPositions[index*2];
               int prevY = anchorPositions[index*2+1];
               int currX = anchorPositions[targetIndex*2];
               int currY = anchorPositions[targetIndex*2+1];
               // Linear blend with movement in 1/256 steps. For example, moving from 31,156 to
               // 135,181 at movement 128 gives x 31+52=83 and y 156+12=168.
               int x = prevX + (((currX - prevX) * movement)>>8);
               int y = prevY + (((currY - prevY) * movement)>>8);
               positions[i*2] = x;
               positions[i*2+1] = y;
               // Sprites are drawn centred on x, with their bottom edge on y.
               drawPositions[i*2] = x - (characterSprites[i].frameWidth >> 1);
               drawPositions[i*2+1] = y - characterSprites[i].frameHeight;
               
               index++;
               index %= 3;
               targetIndex++;
               targetIndex %= 3;
            }  
            
            
            // paint the characters in their positions, back to front.
            if ((positions[1] < positions[3]) && (positions[1] < positions[5])) {
               // first sprite is highest, paint first
               characterSprites[0].drawFrame(g, drawPositions[0]+32, drawPositions[1]+56); 
               if (positions[3] < positions[5]) {
                  // second 2nd out of 3.
                  characterSprites[1].drawFrame(g, drawPositions[2]+32, drawPositions[3]+56);
                  characterSprites[2].drawFrame(g, drawPositions[4]+32, drawPositions[5]+56);
               }
               else {
                  // second 3rd out of 3.
                  characterSprites[2].drawFrame(g, drawPositions[4]+32, drawPositions[5]+56);
                  characterSprites[1].drawFrame(g, drawPositions[2]+32, drawPositions[3]+56);
               }
            }
            
            else if ((positions[3] < positions[1]) && (positions[3] < positions[5])) {
               // second sprite is highest, paint first
               characterSprites[1].drawFrame(g, drawPositions[2]+32, drawPositions[3]+56);
               if (positions[1] < positions[5]) {
                  // first 2nd out of 3.
                  characterSprites[0].drawFrame(g, drawPositions[0]+32, drawPositions[1]+56);
                  characterSprites[2].drawFrame(g, drawPositions[4]+32, drawPositions[5]+56);
               }
               else {
                  // first 3rd out of 3.
                  characterSprites[2].drawFrame(g, drawPositions[4]+32, drawPositions[5]+56);
                  characterSprites[0].drawFrame(g, drawPositions[0]+32, drawPositions[1]+56);
               }
            }
            else {
               // third sprite is highest, paint first
               characterSprites[2].drawFrame(g, drawPositions[4]+32, drawPositions[5]+56);
               if (positions[1] < positions[3]) {
                  // first 2nd out of 3.
                  characterSprites[0].drawFrame(g, drawPositions[0]+32, drawPositions[1]+56);
                  characterSprites[1].drawFrame(g, drawPositions[2]+32, drawPositions[3]+56);
               }
               else {
                  // first 3rd out of 3.
                  characterSprites[1].drawFrame(g, drawPositions[2]+32, drawPositions[3]+56);
                  characterSprites[0].drawFrame(g, drawPositions[0]+32, drawPositions[1]+56);
               }
            }
            
            break;
      
      case 6:
      case WIN: 
    	      // The win picture alternates four paints on and four off until stateTimer passes 60,
    	      // then stays on.
    	      if (id == WIN) {
    	    	  
            	  if ( stateTimer > 60 || ((frameCounter>>2) & 1) == 0)
            		  winImage.drawFrame(g, 84, 63);
            	 			            
            }      	 
    	    String[] introLines = {
    	    		"",
    	    		"游戏简介",
    	     		"大内密探零零发",
    	    		"是一款动作冒险",
    	    		"类游戏，画面精",
    	    		"美动作感强！游",
    	    		"戏中一共有3个",
    	    		"主角，玩家可以",
    	    		"选择不同的主角",
    	    		"，每个主角都有",
    	    		"自己不同的特色",
    	    		"！由于皇宫财宝",
    	    		"离奇失窃！你将",
    	    		"做为皇帝的密探",
    	    		"担当起找回失窃",
    	    		"财宝的重任！",
    	    		"","","",""
    	    };
    	    g.setClip(0,0,240,320);
    	    g.setColor(0xffff00);
                        
                     
    	        // The text block starts at the bottom of the screen and rises one pixel per
    	        // stateTimer count, with lines lineSpacing apart.
    	        int y = 320 - stateTimer;
                for  (int i=0;i<introLines.length;i++) {
                    	
                    g.drawString(introLines[i], 120, y+i*lineSpacing , Graphics.TOP |Graphics.HCENTER);
                    	
                            
                }
                   
                 
        
            break;
            
      case LOSE:  
            	  // Short-circuiting means stateTimer rises only on frames where the blink would
            	  // hide the image; once it passes 10, the image stays on.
            	  if (((frameCounter>>1)&1) == 0 || ++stateTimer > 10) 
                      loseImage.drawFrame(g, 71, 35);
            	        	
            	           	  
            break;
            
      }
   }
   
   void paintBackground(Graphics g, int movement) {
   	
      menuBackground.drawFrame(g, 0, 0);
   }

   
   /**
    * Draws the background and then the current state's view. While a slide runs,
    * transitionProgress is passed as movement so the carousel and arrows move. frameCounter
    * advances once per paint and drives every blink and pulse.
    */
   public synchronized void paint(Graphics g) {
   	
      // Nothing is drawn until the constructor has loaded all the sprites.
      if (!assetsLoaded) return;
      
      while (updating) {
      
      }
      
      painting = true;
      if (!(movingRight || movingLeft)) {
         // not changing state
	      paintBackground(g, 0);
	      paintState(g, state, 0);
	      //create clip rect
	      g.setClip(0,0,240,320);
	      g.setColor(0xffffff);
      }
      else {
         paintBackground(g, 0);
         paintState(g, state, transitionProgress);
      }
      frameCounter++;
      painting = false;
   }
}
