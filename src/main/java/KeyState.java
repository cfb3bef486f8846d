/**
 * Tracks which input keys are held, with named flags for the directions, the soft keys and fire,
 * plus a ten-slot array indexed by digit. keyPressed sets and keyReleased clears the same flags
 * for a key code, and reset clears them all. Readers such as MenuScreen.update read the flags and
 * then clear them themselves.
 */
public class KeyState {
   boolean up;
   boolean down;
   boolean left;
   boolean right;
   
   boolean leftSoftKey;
   boolean rightSoftKey;
   
   boolean fire;
   
   
   /**
    * Slot n holds digit key n. Directional codes also mark their digit twin, so a -1 press sets
    * both up and keyStates[2].
    */
   boolean[] keyStates;
   
   public KeyState() {
      reset();
   }
   
   /**
    * Allocates a new array instead of clearing in place, so any holder of the old array keeps its
    * old values.
    */
   void reset() {
       up = false;
       down = false;
       left = false;
       right = false;
       leftSoftKey = false;
       rightSoftKey= false;
       fire = false;
       keyStates = new boolean[10];
       for (int i=0; i<10; i++)
         keyStates[i] = false;
   }

   public void keyPressed(int keyCode) {
      if (keyCode == -1 || keyCode == '2') { 
         up = true;
         keyStates[2] = true; 
      }
      if (keyCode == -2 || keyCode == '8') { 
         down = true;
         keyStates[8] = true;
      }
      if (keyCode == -3 || keyCode == '4') { 
         left = true;
         keyStates[4] = true;
      }
      if (keyCode == -4 || keyCode == '6') { 
         right = true;
         keyStates[6] = true;
      }
      if (keyCode == -6) { 
         leftSoftKey = true;
      }
      if (keyCode == -7) { 
         rightSoftKey = true;
      }
      if (keyCode == -5) { 
         fire = true;
      }
      // Covers all ten digits, including ones already set above. Codes outside the listed values
      // change nothing.
      if (keyCode >= '0' && keyCode <= '9') {
         keyStates[keyCode - '0'] = true;
      }
   }
   
   public void keyReleased(int keyCode) {
      if (keyCode == -1 || keyCode == '2') { 
         up = false;
         keyStates[2] = false; 
      }
      if (keyCode == -2 || keyCode == '8') { 
         down = false;
         keyStates[8] = false;
      }
      if (keyCode == -3 || keyCode == '4') { 
         left = false;
         keyStates[4] = false;
      }
      if (keyCode == -4 || keyCode == '6') { 
         right = false;
         keyStates[6] = false;
      }
      if (keyCode == -6) { 
         leftSoftKey = false;
      }
      if (keyCode == -7) { 
         rightSoftKey = false;
      }
      if (keyCode == -5) { 
         fire = false;
      }
      if (keyCode >= '0' && keyCode <= '9') {
         keyStates[keyCode - '0'] = false;
      }
   }

   
}
