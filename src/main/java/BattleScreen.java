/*
 * Runs one side-scrolling battle stage. The constructor loads sprites and calls resetLevel to
 * build two TileMap layers. Each call to update advances one tick: pause keys, the scripted walk
 * in or out, wave triggers read from map metadata, the player state machine, enemy AI and camera
 * scrolling. paint then draws the maps, the HUD, the enemies sorted by Y with the player and the
 * blinking texts. Enemies live in twelve parallel slot arrays that spawnWave fills and that
 * updateEnemies, checkEnemyHits and sortEnemies change. The ammo field is the player's life and
 * also the charge of a picked-up attack form. loadEnemySprites waits while paint holds the
 * volatile drawing flag before it swaps enemy sheets.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ================================================================
// 战斗画面 - 游戏主玩法画面，包含地图、角色、敌人、碰撞、波次等
// ================================================================
public class BattleScreen
{
    /**
     * paint returns at once while this is false; resetLevel clears it while it replaces the maps,
     * and loadEnemySprites clears it while it waits for a draw to finish.
     */
    private boolean ready;              // 所有sprite和tilemap是否加载完毕
    /**
     * Per-level tables are indexed directly by level, and slot 0 only fills index 0. canStandAt
     * rejects any y smaller than this entry.
     */
    private int[] minY;                 // 每关卡最小Y坐标(天花板高度)
    /**
     * With groundBottom this bounds a band of y values that canStandAt accepts without looking at
     * tiles.
     */
    private int[] groundTop;            // 每关卡地面顶部Y坐标
    /**
     * Y given to every enemy spawnWave creates, except type-6 enemies, which roll a random Y.
     */
    private int[] spawnY;               // 每关卡敌人出生Y坐标
    /**
     * For a y below this value, canStandAt tests map row 7; for a y above the band it tests row 5.
     */
    private int[] groundBottom;         // 每关卡地面底部Y坐标
    /**
     * While true, update only reads the two soft keys, and paint draws the pause labels and hides
     * the GO sprite.
     */
    boolean paused;                     // 是否暂停中
    /**
     * Six frames in one row. A dying enemy shows the frame given by its stateTimer; the player's
     * death shows animStep/6.
     */
    Sprite effectSprite;                // 特效动画sprite(爆炸/击中效果)
    int screenWidth;                    // 屏幕宽度
    int screenHeight;                   // 屏幕高度
    KeyState input;                     // 输入状态对象
    private Random random;              // 随机数生成器
    /**
     * Incremented once per paint. Bit 1 makes the win and lose sprites blink two frames on and two
     * off, and the low three bits move the GO sprite.
     */
    private int frameCounter;           // 帧计数器(用于闪烁效果)
    TileMap mainMap;                    // 主地图(背景)
    TileMap overlayMap;                 // 覆盖地图(前景)
    Sprite goSprite;                    // "GO!"标题sprite
    /**
     * World X of the screen's left edge. Every draw subtracts it to turn a world X into a screen
     * X, and it only grows during play.
     */
    int scrollX;                        // 屏幕滚动X偏移量
    /**
     * Indexes every per-level table and is passed to both TileMaps; update wraps it from 7 back to
     * 1.
     */
    public int level;                   // 当前关卡编号(1~6)
    /**
     * Outside the free ground band, canStandAt accepts a tile whose value is smaller than this
     * entry.
     */
    private int[] ceilingLimit;         // 每关卡可通行tile值上限
    /**
     * Sheet with 7 columns and 2 rows. It is replaced by loadPlayerSprite for the default
     * character or by setAttackSprite for a picked-up form, and its frame width sets both attack
     * reach and screen margins.
     */
    Sprite characterSprite;             // 当前角色sprite表(根据攻击类型切换)
    /**
     * Index into moveStep for walking speed and into damage for hit strength; 0 means the default
     * character.
     */
    int attackType;                     // 当前攻击类型编号
    int characterIndex;                 // 默认角色编号(用于加载p*.png)
    /**
     * The ammo value held before the first attack pickup; endAttack puts it back.
     */
    int savedAmmo;                      // 保存的ammo值(特殊攻击前的ammo备份)
    boolean hasSaved;                   // 是否已保存ammo状态(用于特殊攻击恢复)
    /**
     * World X. resetLevel starts it at -30, off screen to the left, so the intro walk brings the
     * player in.
     */
    int playerX;                        // 玩家X坐标
    /**
     * Local depth coordinate that movePlayer keeps in 0..115; drawing adds 120 to turn it into a
     * screen Y.
     */
    int playerY;                        // 玩家Y坐标
    /**
     * Meaning depends on state: walking cycles 0..7 and shows frame animStep>>1, an attack counts
     * to 4, and the death animation counts to 36.
     */
    int animStep;                       // 动画步进计数器
    /**
     * Set to 20, 40 or 80 depending on which enemy hit. While it is above zero no enemy can deal
     * damage, and drawPlayer skips even values so the player blinks.
     */
    int hitCooldown;                    // 受击后的无敌帧倒计时
    boolean facingLeft;                 // 角色水平朝向标志(true=朝左)
    /**
     * Acts as health. Enemy hits subtract damage entries, pickups add to it, and when it reaches 0
     * a picked-up form ends or, without one, the player dies.
     */
    int ammo;                           // 当前弹药量
    Sprite heartSprite;                 // 心形道具sprite(状态7)
    Sprite enemySprite;                 // 敌人道具sprite(状态8)
    Sprite shadowSprite;                // 地面阴影sprite
    /**
     * update and drawPlayer both switch on this value.
     */
    int state;                          // 角色状态机(0=行走/待机, 1=攻击, 2=死亡)
    /**
     * Set to 4 after each attack. Case 0 tests it before decrementing, so the player walks for
     * four ticks before the next attack can start.
     */
    int fireCooldown;                   // 射击间隔计数器(0可射击)
    /**
     * Set while keyStates 1 or 3 are held. movePlayer then sets the facing opposite to the
     * horizontal step, so the sprite moves while looking backwards.
     */
    boolean reverseDir;                 // 反转方向标志(true时左右键反转行走方向)

    // --- 角色/敌人属性表(按类型索引) ---
    int[] maxHealth = {12, 2, 6, 1, 2, 3, 1, 1, 0, 0, 0};          // 最大生命值
    /**
     * Indexed by attackType when the player hits an enemy and by enemy type when an enemy hits the
     * player; the value is subtracted from the hit points or from ammo.
     */
    int[] damage = {1, 3, 4, 1, 2, 3, 2, 4, 0, 0, 0};              // 造成的伤害值
    /**
     * For an enemy, one entry serves as both its horizontal chase step and its vertical step and
     * range.
     */
    int[] speedTable = {7, 12, 1, 4, 3, 2, 7, 1, 0, 0, 0};         // 移动速度
    /**
     * spawnWave creates this many enemies of a type. Entry 0 is 0, so a wave with no partner type
     * adds no partner enemies.
     */
    int[] countTable = {0, 1, 2, 5, 4, 2, 3, 6, 0, 0, 0};          // 每波出现数量
    /**
     * checkEnemyHits sends a hit enemy that survives into knockback state 6 when this is true, or
     * into stun state 1 otherwise.
     */
    boolean[] knockbackTable = {false, true, false, false, true, true, false, false, false, false};  // 受击后是否后退
    /**
     * Number of ticks a knocked-back enemy stays in state 6, counted down in enemyDir.
     */
    int[] knockbackTime = {0, 20, 5, 0, 14, 10, 0, 0, 0, 0, 0};    // 受击后退持续时间
    /**
     * Stun length written into stateTimer when a hit enemy enters state 1.
     */
    int[] cooldownTable = {10, 20, 5, 5, 20, 10, 1, 1, 0, 0, 0};   // 受击硬直时间
    /**
     * The player's horizontal step for each attackType. The camera may move at most this plus one
     * per tick, and the intro and outro walks use it too.
     */
    int[] moveStep = {7, 12, 2, 5, 4, 3, 1, 1, 1};             // 每帧移动步长

    /**
     * The type-6 bob counter runs 0..9 and is folded to a Y offset that rises to 5 and falls back.
     */
    private static int animFrames = 5;  // 上下浮动幅度

    // --- 敌人系统数据 (最大12个敌人) ---
    private int enemyCount;                    // 当前已生成的敌人数量
    /**
     * Incremented by spawnEnemy, decremented when a slot is freed by death, pickup, expiry or a
     * finished fall. When it reaches 0 the wave ends.
     */
    private int aliveCount;                    // 存活敌人数量
    private int[] enemyX;                      // 各敌人X坐标
    private int[] enemyY;                      // 各敌人Y坐标
    private int[] enemyState;                  // 敌人状态机(0=无, 1=等待/硬直, 2=活跃, 3=攻击, 4=死亡动画, 5=攻击后恢复, 6=后退, 7/8=道具)
    /**
     * Counts down in states 1 and 5, counts up in states 3 and 4, and counts up on each moving
     * tick in states 2 and 6, where it drives the walk animation.
     */
    private int[] stateTimer;                  // 状态计时器
    private boolean[] enemyFlip;               // 敌人水平翻转
    private int[] enemySide;                   // 敌人所属组(0=主类型, 1=伙伴类型)
    private int[] enemyHp;                     // 敌人生命值
    /**
     * Means something different in each state: the flight direction ±1 for type 6, the remaining
     * knockback ticks in state 6, the remaining lifetime of a pickup in states 7 and 8, and the
     * fall offset of type 7, which starts at -screenHeight.
     */
    private int[] enemyDir;                    // 敌人移动方向/特殊计时
    /**
     * Holds a random 0..3 while waiting, the bob counter of type-6 enemies in drawEnemies, or the
     * attack type carried by a state-8 pickup.
     */
    private int[] enemyFrame;                  // 敌人动画帧
    /**
     * A permutation of slot indices 0..enemyCount-1. sortEnemies orders it by enemyY so that
     * drawEnemies paints far enemies first.
     */
    private int[] drawOrder;                   // 敌人Y坐标排序绘制顺序

    public Sprite mainPic;          // 主类型敌人sprite表
    /**
     * Stays null when the wave has no partner type, so code that reads it first checks enemySide.
     */
    public Sprite partnerPic;       // 伙伴类型敌人sprite表(可能为null)
    private int mainType;           // 当前主类型敌人编号
    private int partnerType;        // 当前伙伴类型敌人编号
    /**
     * While true, updateEnemies runs and the camera is held still because scrollDelta is forced to
     * 0.
     */
    boolean waveActive;             // 当前波次是否激活中
    boolean soundEnabled;           // 声音开关
    /**
     * Set on the tick the map end is reached. It stays true through the outro because the intro
     * branch returns early. Case 0 uses it to block moving and firing, and paint shows YOU WIN.
     */
    boolean waveEnded;              // 已到达关卡末尾(显示YOU WIN)
    /**
     * Counts the outro. It is set to 22 on the first outro tick and counted down, so the next
     * level loads on the 23rd tick.
     */
    int respawnTimer;               // 通关后进入下一关前的倒计时
    Image[] topImages;              // 顶层背景图(用于TileMap)
    Image[] bottomImages;           // 底层背景图(用于TileMap)
    Sprite hudSprite;               // HUD面板sprite
    Sprite loseSprite;              // "YOU LOSE"文字sprite
    Sprite winSprite;               // "YOU WIN"文字sprite
    /**
     * This class only calls its sleep method, when resuming from pause.
     */
    GameScreen listener;            // 游戏屏幕回调接口

    /**
     * -1 when no form is active. A second pickup of the same type adds charge instead of reloading
     * the sprite.
     */
    private int lastAttack;         // 上一次使用的特殊攻击类型
    /**
     * While true, update walks the player right without input until playerX passes 30.
     */
    boolean introActive;            // 关卡入场动画进行中
    /**
     * Set when the map end is reached. update then runs the outro walk and loads the next level.
     */
    boolean levelDone;              // 关卡通关序列已开始

    /**
     * loadEnemySprites reloads a sheet only when the type differs from this; -1 forces a reload. A
     * state-8 drop copies this value into enemyFrame.
     */
    int lastTypeA;                  // 最近一次加载的主类型敌人编号(避免重复加载sprite)
    int lastTypeB;                  // 最近一次加载的伙伴类型敌人编号

    /**
     * Camera movement of the current tick, clamped to 0..moveStep[attackType]+1.
     */
    int scrollDelta;                // 每帧屏幕滚动增量
    /**
     * True when no direction key was pressed this tick; drawPlayer then shows the standing frame.
     */
    boolean idle;                   // 角色待机状态(无移动输入)
    /**
     * Added to or subtracted from a type-6 enemy's X offset, depending on which side it spawns.
     */
    private static int stepOffset = 0;  // 编队步进偏移量(敌人交错排列)
    /**
     * drawPlayer sets it during the death animation; paint then blinks the YOU LOSE sprite.
     */
    boolean flashing;               // "YOU LOSE"标题闪烁标志
    /**
     * Set at construction and again when the player resumes from pause.
     */
    boolean firstFrame;             // 首帧初始化标志
    /**
     * True only between the start and the end of paint, so loadEnemySprites can spin until a draw
     * in progress has finished.
     */
    volatile boolean drawing;       // 正在绘图中(防止并发修改sprite)

    // ================================================================
    // 构造函数 - 初始化战斗画面
    // ================================================================
    public BattleScreen(int level, int playerIndex, int screenWidth, int screenHeight, KeyState input, boolean soundEnabled, Image[] topImages, Image[] bottomImages, GameScreen listener)
    {
        // Stays false until resetLevel at the end of the constructor has built both maps, so an
        // early paint draws nothing.
        this.ready = false;
        // Entry 0 pads each table so the level number can be used as the index.
        this.minY = new int[] { 0, 13, 13, 13, 25, 13, 13 };
        this.groundTop = new int[] { 0, 22, 22, 23, 41, 25, 33 };
        this.spawnY = new int[] { 0, 26, 26, 34, 44, 27, 41 };
        this.groundBottom = new int[] { 0, 33, 29, 45, 49, 29, 49 };
        this.paused = false;
        this.frameCounter = 0;
        this.ceilingLimit = new int[] { 0, 65, 68, 62, 57, 52, 56 };
        this.attackType = 0;
        this.hasSaved = false;
        this.animStep = 0;
        this.hitCooldown = 0;
        this.facingLeft = false;
        this.state = 0;
        this.reverseDir = false;
        this.enemyCount = 0;
        this.aliveCount = 0;
        // Twelve slots is the most spawnWave can fill for type codes 0..10. The largest case is
        // type 7 as both types: typeB is cleared and countTable[7]=6 is doubled to 12.
        this.enemyX = new int[12];
        this.enemyY = new int[12];
        this.enemyState = new int[12];
        this.stateTimer = new int[12];
        this.enemyFlip = new boolean[12];
        this.enemySide = new int[12];
        this.enemyHp = new int[12];
        this.enemyDir = new int[12];
        this.enemyFrame = new int[12];
        this.drawOrder = new int[12];
        this.mainType = 0;
        this.partnerType = 0;
        this.waveActive = false;
        this.waveEnded = false;
        this.respawnTimer = 0;
        this.lastAttack = -1;
        this.introActive = false;
        this.levelDone = false;
        this.lastTypeA = -1;
        this.lastTypeB = -1;
        this.scrollDelta = 0;
        this.idle = false;
        this.flashing = false;

        this.firstFrame = true;
        this.drawing = false;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.input = input;
        this.level = level;
        this.soundEnabled = soundEnabled;
        this.topImages = topImages;
        this.bottomImages = bottomImages;
        this.listener = listener;
        this.random = new Random();
        // Also sets characterIndex and resets attackType to 0, the default form.
        this.loadPlayerSprite(playerIndex);
        // Starting life/ammo value.
        this.ammo = 12;
        this.goSprite = new Sprite("/gfx/go.png", 1, 1, true);
        this.heartSprite = new Sprite("/gfx/bonus_coeur.png", 1, 1, true);
        this.enemySprite = new Sprite("/gfx/enemy.png", 1, 1, true);
        this.shadowSprite = new Sprite("/gfx/shadow.png", 1, 1, true);
        this.effectSprite = new Sprite("/gfx/a.png", 6, 1, true);
        this.hudSprite = new Sprite("/gfx/interface.png", 1, 1, true);
        this.loseSprite = new Sprite("/gfx/loosescreen_youlose.png", 1, 1, true);
        this.winSprite = new Sprite("/gfx/winscreen_you_win.png", 1, 1, true);
        // Must run last, because it reads level, topImages and bottomImages. It places the player,
        // builds both maps and empties every enemy slot.
        this.resetLevel();
    }

    // ================================================================
    // 释放资源
    // ================================================================
    void releaseResources()
    {
        // Drops every reference so the garbage collector can reclaim the sprites and tables.
        // update and paint dereference these fields, so neither may run after this call.
        this.minY = null;
        this.groundTop = null;
        this.spawnY = null;
        this.groundBottom = null;
        this.effectSprite = null;

        this.input = null;
        this.random = null;
        this.mainMap = null;
        this.overlayMap = null;

        this.goSprite = null;
        this.ceilingLimit = null;
        this.characterSprite = null;
        this.heartSprite = null;
        this.enemySprite = null;

        this.shadowSprite = null;
        this.maxHealth = null;
        this.damage = null;
        this.speedTable = null;
        this.countTable = null;
        this.knockbackTable = null;
        this.knockbackTime = null;
        this.cooldownTable = null;
        this.moveStep = null;
        this.enemyX = null;
        this.enemyY = null;
        this.enemyState = null;
        this.stateTimer = null;
        this.enemyFlip = null;
        this.enemySide = null;
        this.enemyHp = null;
        this.enemyDir = null;
        this.enemyFrame = null;
        this.drawOrder = null;
        this.mainPic = null;
        this.partnerPic = null;
        this.topImages = null;
        this.bottomImages = null;
        this.hudSprite = null;
        this.loseSprite = null;
        this.winSprite = null;
        this.listener = null;
    }

    // ================================================================
    // 切换为特殊攻击sprite并设置弹药
    // ================================================================
    void setAttackSprite(int attackIndex)
    {
        // The first pickup saves the current ammo. A later pickup of the same type only adds
        // charge. Example: ammo 7, pick type 3 → savedAmmo 7 and ammo becomes maxHealth[3]=1; pick
        // 3 again → ammo 2; pick 4 → ammo becomes maxHealth[4]=2 and savedAmmo stays 7.
        if (!this.hasSaved)
        {
            this.savedAmmo = this.ammo; // 首次使用特殊攻击时备份当前弹药量
            this.hasSaved = true;
        } else if (this.lastAttack == attackIndex)
        {
            this.ammo += this.maxHealth[attackIndex]; // 连续拾取同类型攻击，累加弹药
            return;
        }
        this.lastAttack = attackIndex;
        // The form's charge is the maxHealth entry of that type and replaces the current value. It
        // is not added.
        this.ammo = this.maxHealth[attackIndex]; // 设置弹药量为当前攻击最大生命值
        this.attackType = attackIndex;
        this.characterSprite = null;
        // The old sheet is released and a collection requested before the new sheet is loaded, so
        // both images are not in memory at the same time.
        System.gc();
        // Uses the same enemy sheet naming as loadEnemySprites, so the picked-up form shows that
        // enemy type's frames.
        this.characterSprite = new Sprite("/gfx/e" + attackIndex + ".png", 7, 2, true); // 加载对应特殊攻击sprite表
    }

    // ================================================================
    // 结束特殊攻击，恢复原始sprite
    // ================================================================
    void endAttack()
    {
        // Called from update when a form's charge reaches 0. It reloads the default sprite, which
        // also resets attackType, and restores the saved ammo. Clearing hasSaved lets the next
        // pickup save again.
        this.lastAttack = -1;
        this.loadPlayerSprite(this.characterIndex);
        this.ammo = this.savedAmmo; // 恢复攻击前的弹药量
        this.hasSaved = false;
    }

    // ================================================================
    // 加载默认玩家角色sprite (p*.png)
    // ================================================================
    void loadPlayerSprite(int charIndex)
    {
        // Remembered so that endAttack can reload the same character later.
        this.characterIndex = charIndex;
        this.attackType = 0;
        this.characterSprite = null;
        // Requests a collection before the load so the old and new sheets are not in memory
        // together.
        System.gc();
        this.characterSprite = new Sprite("/gfx/p" + charIndex + ".png", 7, 2, true);
    }

    // ================================================================
    // 重置关卡(重新加载地图、初始化状态)
    // ================================================================
    void resetLevel()
    {
        // Empties the wave and drops both enemy sheets. lastTypeA and lastTypeB are not reset
        // here, so loadEnemySprites only reloads if those were cleared by the caller, as update
        // does at the end of a level.
        this.enemyCount = 0;
        this.aliveCount = 0;
        this.mainPic = null;
        this.partnerPic = null;
        System.gc();
        // The player starts off screen to the left, and the intro branch of update walks them in.
        this.playerX = -30;
        this.playerY = 45;
        this.introActive = true;
        this.scrollX = 0;
        // paint must skip frames while the maps are released and rebuilt.
        this.ready = false;

        if (this.mainMap != null)
        {
            this.mainMap.releaseResources();
            this.mainMap = null;
        }
        // 创建主地图
        this.mainMap = new TileMap(8, 6, 2, this.level, 36, 36, null, this.topImages);
        System.gc();

        if (this.overlayMap != null)
        {
            this.overlayMap.releaseResources();
            this.overlayMap = null;
        }
        // 创建覆盖地图
        this.overlayMap = new TileMap(8, 2, 0, this.level, 36, 36, this.mainMap, this.bottomImages);
        System.gc();

        this.ready = true;
        // 重置所有敌人状态
        for (int i = 0; i < 12; i++)
        {
            this.enemyState[i] = 0;
        }
    }

    // ================================================================
    // 加载敌人sprite (根据敌人类型切换不同sprite表)
    // ================================================================
    void loadEnemySprites(int typeA, int typeB)
    {
        // Clearing ready stops a new paint from starting, and the loop waits for a paint already
        // running to clear drawing. Only then are the old sheets dropped.
        this.ready = false;
        // 等待绘图结束再释放旧sprite
        while (this.drawing)
        {
            Thread.yield();
        }
        this.ready = true;
        // 更换主类型敌人sprite
        if (this.lastTypeA != typeA)
        {
            this.lastTypeA = typeA;
            this.mainPic = null;
            System.gc();
            // Each type's sheet has its own grid: type 6 uses 3 columns by 2 rows, type 7 uses 7
            // by 1, and every other type uses 7 by 2.
            if (typeA == 6)
            {
                this.mainPic = new Sprite("/gfx/e6.png", 3, 2, true);  // 特殊sprite列数
            } else if (typeA == 7)
            {
                this.mainPic = new Sprite("/gfx/e7.png", 7, 1, true);  // 单行sprite
            } else
            {
                this.mainPic = new Sprite("/gfx/e" + typeA + ".png", 7, 2, true);  // 标准sprite
            }
        }
        // 更换伙伴类型敌人sprite
        if (this.lastTypeB != typeB)
        {
            this.lastTypeB = typeB;
            this.partnerPic = null;
            System.gc();
            // A partner type of 0 leaves partnerPic null. spawnWave then creates no partners, so
            // no side-1 slot ever reads it.
            if (typeB > 0)
            {
                if (typeB == 6)
                {
                    this.partnerPic = new Sprite("/gfx/e6.png", 3, 2, true);
                } else if (typeB == 7)
                {
                    this.partnerPic = new Sprite("/gfx/e7.png", 7, 1, true);
                } else
                {
                    this.partnerPic = new Sprite("/gfx/e" + typeB + ".png", 7, 2, true);
                }
            }
        }
    }

    // ================================================================
    // 主更新逻辑 - 处理输入、移动、敌人、碰撞、波次生成等
    // 返回 false 表示游戏结束(返回菜单或死亡动画结束)
    // ================================================================
    public boolean update()
    {
        // While paused, only the soft keys are read and every other update is skipped. Each
        // handled key flag is cleared here, so one press acts only once.
        if (this.paused)
        {
            // 暂停菜单处理
            if (this.input.rightSoftKey)
            {
                // 右软键: 继续游戏
                this.input.rightSoftKey = false;
                this.paused = false;
                this.firstFrame = true;
                // Sets firstFrame again and asks the listener to sleep briefly before play
                // continues.
                this.listener.sleep(50);
            }
            if (this.input.leftSoftKey)
            {
                // 左软键: 返回菜单
                this.input.leftSoftKey = false;
                return false;
            }
            return true;
        }
        // Set on every running tick, which re-enables painting after loadEnemySprites.
        this.ready = true;

        // 右软键激活暂停菜单
        if (this.input.rightSoftKey)
        {
            this.input.rightSoftKey = false;
            this.paused = true;
        }
        // 关卡入场/通关动画
        if (this.introActive || this.levelDone)
        {
            this.facingLeft = false;
            this.playerX += this.moveStep[this.attackType];
            this.animStep = (this.animStep + 1) % 8;
            if (this.introActive && this.playerX > 30)
            {
                this.introActive = false;
                this.waveEnded = false;
            }
            // Clearing the cached enemy types makes the next level load its enemy sheets again,
            // because resetLevel dropped them.
            if (this.levelDone)
            {
                this.lastTypeA = -1;
                this.lastTypeB = -1;
                // The first outro tick sets the timer to 22 and later ticks count it down, so the
                // level changes on the 23rd outro tick.
                if (this.respawnTimer == 0)
                {
                    this.respawnTimer = 22;
                } else
                {
                    this.respawnTimer--;
                }
                if (this.respawnTimer == 0)
                {
                    // 关卡通关，进入下一关
                    this.waveEnded = false;
                    // Levels cycle through 1..6.
                    this.level++;
                    if (this.level == 7)
                    {
                        this.level = 1;
                    }
                    // Reloads both maps and starts the next intro. levelDone is cleared afterwards
                    // so the next tick runs the intro branch.
                    this.resetLevel();
                    this.levelDone = false;
                }
            }
            return true;
        }
        // Cleared on each normal tick and set again below if the map end is still reached; during
        // the outro the early return keeps it true.
        this.waveEnded = false;
        // 更新活跃敌人
        if (this.waveActive)
        {
            // Enemies move before the player this tick.
            this.updateEnemies();
        }
        // 检测是否到达关卡地图末尾(触发通关)
        int tileX = this.scrollX / this.mainMap.tileWidth + this.mainMap.cols - 1;
        if (tileX >= this.mainMap.mapWidth - 1)
        {
            this.levelDone = true;
            this.waveEnded = true;
        }
        // 检测是否触发新波次
        byte waveType = this.mainMap.metadata[tileX];
        if (waveType != 0)
        {
            this.mainMap.metadata[tileX] = 0;
            this.spawnWave(waveType, tileX * this.mainMap.tileWidth + 36);
        }
        // 每帧递减受击冷却
        if (this.hitCooldown > 0) this.hitCooldown--;

        // ---- 角色状态机 ----
        switch (this.state)
        {
            // Walking and standing. The life check comes first; when it switches to death, the
            // rest of this case still runs for the current tick.
            case 0:
                this.idle = true;
                if (this.ammo <= 0)
                {
                    // 弹药用完: 特殊攻击结束或进入死亡
                    if (this.hasSaved)
                    {
                        this.endAttack();
                    } else
                    {
                        this.state = 2;
                        this.animStep = 0;
                    }
                }
                this.scrollDelta = 0;
                int stepX = 0;
                int stepY = 0;
                // 处理上下输入
                if (this.input.keyStates[2] || this.input.up)
                {
                    stepY = -4;
                    this.idle = false;
                }
                if (this.input.keyStates[8] || this.input.down)
                {
                    stepY = 4;
                    this.idle = false;
                }
                // 处理左右输入
                if (this.input.keyStates[1] || this.input.keyStates[4] || this.input.keyStates[7] || this.input.left)
                {
                    stepX = -this.moveStep[this.attackType];
                    this.reverseDir = false;
                    this.idle = false;
                }
                if (this.input.keyStates[3] || this.input.keyStates[6] || this.input.keyStates[9] || this.input.right)
                {
                    stepX = this.moveStep[this.attackType];
                    this.reverseDir = false;
                    this.idle = false;
                }
                // keyStates 1 and 3 also count as left and right above; here they set reverseDir
                // after those branches cleared it.
                if (this.input.keyStates[1] || this.input.keyStates[3])
                {
                    this.reverseDir = true;
                    this.idle = false;
                }
                // With no direction, or once the map end is reached, the walk cycle restarts from
                // the standing frame.
                if (stepX == 0 && stepY == 0 || this.waveEnded)
                {
                    this.animStep = 0;
                }
                // 射击处理(有冷却时间限制)
                if ((this.input.keyStates[5] || this.input.fire) && this.fireCooldown == 0 && !this.waveEnded)
                {
                    this.state = 1;
                    this.animStep = 0;
                }
                if (this.fireCooldown > 0) this.fireCooldown--;
                // 移动
                if (!this.waveEnded && this.movePlayer(stepX, stepY))
                {
                    this.animStep = (this.animStep + 1) % 8;
                }
                // 计算屏幕滚动跟随
                this.scrollDelta = this.playerX - this.scrollX - 52;
                if (this.scrollDelta < 0 || this.waveActive)
                {
                    this.scrollDelta = 0;
                }
                if (this.scrollDelta > this.moveStep[this.attackType] + 1)
                {
                    this.scrollDelta = this.moveStep[this.attackType] + 1;
                }
                this.scrollX += this.scrollDelta;
                // Both layers receive the same delta so they stay aligned with scrollX. mainMap
                // also gets twice the delta through addSubOffset.
                this.mainMap.scroll(this.scrollDelta);
                this.mainMap.addSubOffset(this.scrollDelta << 1);
                this.overlayMap.scroll(this.scrollDelta);
                break;
            // Attack state. It lasts four ticks and the damage is applied only on the last one.
            case 1:
                // 攻击动画状态
                if (this.ammo <= 0)
                {
                    // 弹药用完: 特殊攻击结束或进入死亡
                    if (this.hasSaved)
                    {
                        this.endAttack();
                    } else
                    {
                        this.state = 2;
                        this.animStep = 0;
                    }
                }
                if (++this.animStep == 4)
                {
                    // 攻击动画结束，回到行走状态
                    this.state = 0;
                    this.fireCooldown = 4;
                    this.animStep = 0;
                    // Hits are resolved when the swing ends, using the facing and position at that
                    // moment.
                    this.checkEnemyHits();
                }
                break;
            // Death plays for 36 ticks; drawPlayer shows animStep/6 as effect frames 0..5. Then
            // update returns false to end the battle.
            case 2:
                // 死亡动画结束
                if (++this.animStep == 36)
                {
                    return false;
                }
                break;
        }
        // 每帧末尾排序敌人绘制顺序(用于深度排序)
        this.sortEnemies();
        return true;
    }

    // ================================================================
    // 敌人AI更新逻辑
    // ================================================================
    void updateEnemies()
    {
        // Visits every slot up to enemyCount, dead ones too. State 0 matches no case, so empty
        // slots are skipped.
        for (int i = 0; i < this.enemyCount; i++)
        {
            // 确定当前敌人属于哪个类型
            int enemyTypeIdx = this.partnerType; // 默认伙伴类型
            if (this.enemySide[i] == 0)
            {
                // 主类型敌人
                enemyTypeIdx = this.mainType;
            }
            boolean isActive = true;
            int moveX = 0;
            int moveY = 0;
            // The same speedTable entry serves as the horizontal step and as the vertical range
            // and step.
            int chaseSpeed = this.speedTable[enemyTypeIdx];
            int aiRange = this.speedTable[enemyTypeIdx];

            switch (this.enemyState[i])
            {
                case 1:  // 等待/硬直状态
                case 5:  // 攻击后恢复状态
                    // nextInt() & 3 is always 0..3, so waiting enemies fidget through four frames.
                    this.enemyFrame[i] = this.random.nextInt() & 3;
                    // 递减计时器
                    this.stateTimer[i]--;
                    if (this.stateTimer[i] == 0)
                    {
                        this.enemyState[i] = 2;  // 超时后进入活跃状态
                    }
                    // Type-6 enemies keep aiming at the player while they wait, and that direction
                    // is frozen once they start flying.
                    if (enemyTypeIdx == 6)
                    {
                        // 类型6: 朝玩家方向移动
                        if (this.enemyX[i] > this.playerX)
                        {
                            this.enemyDir[i] = -1;
                        } else
                        {
                            this.enemyDir[i] = 1;
                        }
                    }
                    // On every waiting tick a type-7 enemy rerolls a screen-space target, X in
                    // 10..screenWidth-11 and Y in 6..41, and resets its fall to -screenHeight. The
                    // X is not offset by scrollX, which matches the screen-space hit test below.
                    if (enemyTypeIdx == 7)
                    {
                        // 类型7: 从屏幕外坠落
                        this.enemyDir[i] = -this.screenHeight;
                        int spawnRange = this.screenWidth - 20;
                        this.enemyX[i] = 10 + Math.abs(this.random.nextInt() % spawnRange);
                        this.enemyY[i] = 6 + Math.abs(this.random.nextInt() % 36);
                    }
                    break;
                case 6:  // 受击后退状态
                case 2:  // 活跃追逐状态
                case 7:  // 心形道具
                case 8:  // 敌人道具
                    // A positive deltaPlayerX means the enemy is to the right of the player.
                    int deltaPlayerX = this.enemyX[i] - this.playerX;
                    int deltaPlayerY = this.enemyY[i] - this.playerY;
                    // Knockback: the enemy moves at chaseSpeed away from the player and counts
                    // enemyDir down. Once it reaches 0 the enemy resumes chasing.
                    if (this.enemyState[i] == 6)
                    {
                        // 后退模式
                        this.enemyDir[i]--;
                        if (this.enemyDir[i] <= 0)
                        {
                            this.enemyState[i] = 2;  // 回到普通追逐
                        }
                        isActive = false;
                        if (deltaPlayerX > 0)
                        {
                            moveX = chaseSpeed;
                        } else
                        {
                            moveX = -chaseSpeed;
                        }
                        moveY = 0;
                        this.enemyFlip[i] = !this.enemyFlip[i];
                    } else
                    {
                        // 普通追逐模式
                        if (deltaPlayerX > this.mainPic.frameWidth >> 1)
                        {
                            isActive = false;
                            moveX = -chaseSpeed;
                        }
                        if (deltaPlayerX < -this.mainPic.frameWidth >> 1)
                        {
                            isActive = false;
                            moveX = chaseSpeed;
                        }
                        if (deltaPlayerY > aiRange)
                        {
                            isActive = false;
                            moveY = -aiRange;
                        }
                        if (deltaPlayerY < -aiRange)
                        {
                            isActive = false;
                            moveY = aiRange;
                        }
                        // Pickups never move. A pickup expires after its enemyDir lifetime or is
                        // collected on contact: a heart adds 1 life, and an attack pickup passes
                        // its stored type to setAttackSprite. In both cases the slot is freed.
                        if (this.enemyState[i] == 7 || this.enemyState[i] == 8)
                        {
                            // 道具: 玩家接触时拾取, 超时后消失
                            this.enemyDir[i]--;
                            if (this.enemyDir[i] <= 0 || isActive)
                            {
                                if (isActive)
                                {
                                    if (this.enemyState[i] == 7)
                                    {
                                        this.ammo++;  // 心形道具: 增加弹药
                                    } else
                                    {
                                        this.setAttackSprite(this.enemyFrame[i]);
                                    }
                                }
                                this.enemyState[i] = 0;
                                this.aliveCount--;
                            }
                            isActive = false;
                            moveX = 0;
                            moveY = 0;
                        }
                    }
                    // After the movement choice the enemy faces the player, and in knockback it
                    // faces away.
                    this.enemyFlip[i] = false;
                    if (deltaPlayerX > 0)
                    {
                        this.enemyFlip[i] = true;
                    }
                    if (this.enemyState[i] == 6)
                    {
                        this.enemyFlip[i] = !this.enemyFlip[i];
                    }
                    boolean canMove = false;
                    // Ground types try each axis separately with canStandAt, so a blocked X step
                    // can still allow the Y step and the enemy slides along walls.
                    if (enemyTypeIdx < 6)
                    {
                        // 地面敌人移动(碰撞检测)
                        if (moveX != 0 && this.canStandAt(this.enemyX[i] + moveX, this.enemyY[i]))
                        {
                            this.enemyX[i] += moveX;
                            canMove = true;
                        }
                        if (moveY != 0 && this.canStandAt(this.enemyX[i], this.enemyY[i] + moveY))
                        {
                            this.enemyY[i] += moveY;
                            canMove = true;
                        }
                        // 离开屏幕范围太远则回收
                        if (!canMove && this.enemyState[i] == 2 && (this.enemyX[i] < this.scrollX - 20 || this.enemyX[i] > this.scrollX + this.screenWidth + 20))
                        {
                            this.stateTimer[i] = 0;
                            this.enemyState[i] = 4;  // 进入死亡动画
                        }
                    } else
                    {
                        // 飞行/坠落敌人
                        if (enemyTypeIdx == 6)
                        {
                            // 直线飞行
                            this.enemyX[i] += chaseSpeed * this.enemyDir[i];
                            this.enemyFlip[i] = true;
                            if (this.enemyDir[i] > 0)
                            {
                                this.enemyFlip[i] = false;
                            }
                            if (this.enemyX[i] < -250 + this.scrollX || this.enemyX[i] > this.screenWidth + this.scrollX + 250)
                            {
                                this.stateTimer[i] = 0;
                                this.enemyState[i] = 4;
                            }
                        }
                        if (enemyTypeIdx == 7)
                        {
                            // 坠落逻辑
                            this.enemyDir[i] += 8;
                            if (this.enemyDir[i] > 0)
                            {
                                this.aliveCount--;
                                this.enemyState[i] = 0;
                            }
                            // checkY falls in the same 8-pixel band as enemyY+120 on at most one
                            // tick of each fall, near enemyDir = -screenHeight/2. Only then is the
                            // player checked: within 22 pixels horizontally in screen space and 11
                            // vertically, and not already invincible.
                            int checkY = this.enemyY[i] + 120 + this.enemyDir[i] + (this.screenHeight >> 1);
                            if (checkY / 8 == (this.enemyY[i] + 120) / 8)
                            {
                                int dx = Math.abs(this.enemyX[i] - (this.playerX - this.scrollX));
                                int dy = Math.abs(this.enemyY[i] - this.playerY + 20);
                                if (dx < 22 && dy < 11 && this.hitCooldown == 0)
                                {
                                    this.ammo -= this.damage[7];  // 对玩家造成伤害
                                    this.hitCooldown = 80;
                                }
                            }
                        }
                    }
                    // stateTimer counts only the ticks the enemy moves, so the walk animation in
                    // drawEnemies stops when it stands still.
                    if (moveX != 0 || moveY != 0)
                    {
                        this.stateTimer[i]++;
                    }
                    // 类型6(飞行): 碰撞检测造成伤害
                    if (enemyTypeIdx == 6)
                    {
                        int halfWidth = 0;
                        if (this.enemySide[i] == 0)
                        {
                            halfWidth = this.mainPic.frameWidth;
                        } else
                        {
                            halfWidth = this.partnerPic.frameWidth;
                        }
                        int hitHalfW = halfWidth >> 1;
                        if (this.playerX > this.enemyX[i] - hitHalfW && this.playerX < this.enemyX[i] + hitHalfW && this.playerY > this.enemyY[i] - 8 && this.playerY < this.enemyY[i] + 8 && this.hitCooldown == 0)
                        {
                            this.hitCooldown = 40;
                            this.ammo -= this.damage[6];  // 造成伤害并扣血
                        }
                    }
                    // 随机触发攻击动画
                    if (isActive && (this.random.nextInt() & 3) == 0 && enemyTypeIdx < 6)
                    {
                        this.enemyState[i] = 3;
                        this.stateTimer[i] = 0;
                    }
                    break;
                // The swing lands on its fourth tick. Damage is applied whatever the distance is
                // by then, unless the player is still invincible. Either way the enemy recovers in
                // state 5 for four ticks.
                case 3:  // 近身攻击动作
                    this.stateTimer[i]++;
                    if (this.stateTimer[i] != 4) break;
                    if (this.hitCooldown == 0)
                    {
                        if (this.enemySide[i] == 0)
                        {
                            this.ammo -= this.damage[this.mainType];
                        } else
                        {
                            this.ammo -= this.damage[this.partnerType];
                        }
                        this.hitCooldown = 20;
                    }
                    this.enemyState[i] = 5;     // 进入攻击后恢复状态
                    this.stateTimer[i] = 4;
                    break;
                // After six ticks of the death effect the slot is either freed or turned into a
                // pickup.
                case 4:  // 死亡动画播放中
                    this.stateTimer[i]++;
                    if (this.stateTimer[i] != 6) break;
                    // Math.abs of nextInt()%100 gives 0..99, so 78 in 100 deaths drop nothing.
                    // Types 6 and 7 never drop.
                    if (Math.abs(this.random.nextInt() % 100) > 21 || enemyTypeIdx == 7 || enemyTypeIdx == 6)
                    {
                        // 普通死亡
                        this.enemyState[i] = 0;
                        this.aliveCount--;
                        break;
                    }
                    // 概率掉落道具
                    if (Math.abs(this.random.nextInt()) % 5 == 0)
                    {
                        this.enemyState[i] = 8;   // 敌人道具(切换攻击形态)
                        if (this.enemySide[i] == 0)
                        {
                            this.enemyFrame[i] = this.lastTypeA;
                        } else
                        {
                            this.enemyFrame[i] = this.lastTypeB;
                        }
                    } else
                    {
                        this.enemyState[i] = 7;   // 心形道具
                    }
                    // A pickup lives 45 ticks. It is pushed 20 pixels away from the player and
                    // then clamped to stay 5 pixels inside the visible screen.
                    this.enemyDir[i] = 45;
                    if (this.enemyX[i] > this.playerX)
                    {
                        this.enemyX[i] += 20;
                    } else
                    {
                        this.enemyX[i] -= 20;
                    }
                    if (this.enemyX[i] - this.scrollX < 5)
                    {
                        this.enemyX[i] = this.scrollX + 5;
                    }
                    if (this.enemyX[i] - this.scrollX > this.screenWidth - 5)
                    {
                        this.enemyX[i] = this.screenWidth + this.scrollX - 5;
                    }
                    break;
            }
        }
        // 波次结束检测: 所有敌人死亡后解锁下一波
        if (this.aliveCount == 0 && this.waveActive)
        {
            this.waveActive = false;
            this.enemyCount = 0;
            this.scrollX++;
        }
    }

    // ================================================================
    // 攻击时检测击中敌人(遍历所有敌人判断范围内)
    // ================================================================
    void checkEnemyHits()
    {
        // Called once, at the end of each player attack. It tests every live slot against the
        // player's reach.
        for (int i = 0; i < this.enemyCount; i++)
        {
            boolean immune = false;
            int enemyType = this.mainType;
            if (this.enemySide[i] == 1)
            {
                enemyType = this.partnerType;
            }
            // 类型6/7敌人不受普通攻击
            if (this.enemySide[i] == 0 && (this.mainType == 6 || this.mainType == 7)) immune = true;
            if (this.enemySide[i] == 1 && (this.partnerType == 6 || this.partnerType == 7)) immune = true;
            if (immune || this.enemyState[i] == 0 || this.enemyState[i] == 7 || this.enemyState[i] == 8) continue;
            // 判断玩家前方是否有敌人
            int frontOffset = this.playerX - this.enemyX[i];
            if (this.facingLeft && frontOffset >= 0 && frontOffset < this.characterSprite.frameWidth || !this.facingLeft && frontOffset <= 0 && frontOffset > -this.characterSprite.frameWidth)
            {
                // Example: a type-2 enemy starts with 6 hit points. The default form deals 1 and
                // needs six hits; form 2 deals 4 and needs two.
                this.enemyHp[i] -= this.damage[this.attackType];
                if (this.enemyHp[i] <= 0)
                {
                    this.stateTimer[i] = 0;
                    this.enemyState[i] = 4;   // 敌人死亡
                } else if (this.knockbackTable[enemyType])
                {
                    // 受击后退
                    this.enemyState[i] = 6;
                    this.enemyDir[i] = this.knockbackTime[enemyType];
                } else
                {
                    // 受击硬直
                    this.stateTimer[i] = this.cooldownTable[enemyType];
                    this.enemyState[i] = 1;
                }
            }
        }
    }

    // ================================================================
    // 生成单个敌人
    // ================================================================
    void spawnEnemy(int x, int y, int side)
    {
        // Writes into slot enemyCount, so the caller must keep the count below 12.
        this.enemySide[this.enemyCount] = side;
        this.enemyState[this.enemyCount] = 1;
        // Later slots wait longer, about 16 ticks each, and nextInt()%10 adds -9..9. Partners wait
        // 4 more. Example: slot 2 with random 3 waits 36 ticks; slot 0 with random -5 gives -4 and
        // is clamped to 1 so that state 1's countdown can still reach 0.
        this.stateTimer[this.enemyCount] = 1 + 16 * this.enemyCount + this.random.nextInt() % 10;
        if (side == 1)
        {
            this.stateTimer[this.enemyCount] += 4;
        }
        if (this.stateTimer[this.enemyCount] < 1)
        {
            this.stateTimer[this.enemyCount] = 1;
        }
        this.enemyX[this.enemyCount] = x;
        this.enemyY[this.enemyCount] = y;
        // Starting hit points come from maxHealth for the slot's type.
        if (side == 0)
        {
            this.enemyHp[this.enemyCount] = this.maxHealth[this.mainType];
        } else
        {
            this.enemyHp[this.enemyCount] = this.maxHealth[this.partnerType];
        }
        this.enemyCount++;
        this.aliveCount++;
    }

    // ================================================================
    // 生成波次 - 根据列标志生成敌人编队
    // waveCode编码: 低4位=敌人类型A, 高4位=敌人类型B
    // ================================================================
    void spawnWave(byte waveCode, int xPos)
    {
        // Replaces the current wave. The counts are zeroed because spawnEnemy fills from slot 0.
        int alternate = 1;
        int sideFlag = 1;
        this.enemyCount = 0;
        this.aliveCount = 0;
        // Example: code 0x23 gives main type 3 and partner type 2, that is 5 + 4 = 9 enemies. Code
        // 0x33 gives a single type 3 with a doubled count of 10.
        int typeA = waveCode & 15;      // 低4位: 主敌人类型
        int typeB = waveCode >> 4;      // 高4位: 伙伴敌人类型
        int multiplier = 1;
        if (typeA == typeB)
        {
            // 相同类型: 生成2倍数量
            typeB = 0;
            multiplier = 2;
        }
        if ((this.countTable[typeA] + this.countTable[typeB]) * multiplier > 2)
        {
            alternate = 1;
        }
        this.mainType = typeA;
        this.partnerType = typeB;
        // Swaps the enemy sheets before any slot is created, and may wait for a paint in progress.
        this.loadEnemySprites(typeA, typeB);
        int xOffset = 0;
        int i = 0;
        // 生成主敌人编队
        for (int j = 0; j < this.countTable[typeA] * multiplier; j++)
        {
            // sideFlag toggles before each spawn, starting from 0. Even-numbered spawns appear at
            // xPos and odd ones one screen width, two tiles and 36 pixels further left, so enemies
            // arrive from both sides.
            if (alternate != 0)
            {
                xOffset = 0;
                sideFlag = sideFlag == 0 ? 1 : 0;
                if (sideFlag != 0)
                {
                    xOffset = -this.screenWidth - (this.mainMap.tileWidth << 1) - 36;  // 从屏幕左侧进入
                }
            }
            // Type 6 rolls a Y in 0..66 for main-side enemies. Partner type 6 uses 18 +
            // nextInt()%18, which is 1..35.
            int spawnYPos = this.spawnY[this.level];
            if (typeA == 6)
            {
                spawnYPos = Math.abs(this.random.nextInt() % 67);
                if (sideFlag != 0)
                {
                    xOffset -= stepOffset;
                } else
                {
                    xOffset += stepOffset;
                }
            }
            this.spawnEnemy(xPos + xOffset, spawnYPos, 0);
            // The index on the left is evaluated before i++, so this stores i at drawOrder[i]: the
            // order starts as the identity and sortEnemies fixes it.
            this.drawOrder[i] = i++;
        }
        // 生成伙伴敌人编队
        if (typeB != 0)
        {
            for (int k = 0; k < this.countTable[typeB]; k++)
            {
                if (alternate != 0)
                {
                    xOffset = 0;
                    sideFlag = sideFlag == 0 ? 1 : 0;
                    if (sideFlag != 0)
                    {
                        xOffset = -this.screenWidth - (this.mainMap.tileWidth << 1) - 36;
                    }
                }
                int spawnYPos = this.spawnY[this.level];
                if (typeB == 6)
                {
                    spawnYPos = 18 + this.random.nextInt() % 18;
                    if (sideFlag != 0)
                    {
                        xOffset -= stepOffset;
                    } else
                    {
                        xOffset += stepOffset;
                    }
                }
                this.spawnEnemy(xPos + xOffset, spawnYPos, 1);
                this.drawOrder[i] = i++;
            }
        }
        this.waveActive = true;
        // Sets the counts to the number of slots filled, which matches what spawnEnemy counted.
        this.enemyCount = i;
        this.aliveCount = i;
    }

    // ================================================================
    // 碰撞检测 - 判断指定坐标能否站立(无碰撞)
    // ================================================================
    boolean canStandAt(int x, int y)
    {
        // Any y above the level's minimum is blocked.
        if (y < this.minY[this.level])
        {
            return false;
        }
        int col = x / this.mainMap.tileWidth;
        int row = 5;
        // The ground band is always walkable whatever tiles it covers.
        if (y >= this.groundTop[this.level] && y <= this.groundBottom[this.level])
        {
            return true;
        }
        // Above the band, row 5 of the map is tested; below it, row 7. The column comes from the
        // world X divided by the tile width.
        if (y > this.groundBottom[this.level])
        {
            row = 7;
        }
        // 判断tile值是否低于关卡可通行上限
        return this.mainMap.data[col + row * this.mainMap.maxCols] < this.ceilingLimit[this.level];
    }

    // ================================================================
    // 移动角色(含屏幕边界和碰撞检测)
    // ================================================================
    boolean movePlayer(int dx, int dy)
    {
        // With reverseDir set the sprite faces away from the step. A zero dx keeps the current
        // facing.
        if (this.reverseDir) {
            if (dx < 0) this.facingLeft = false;
            if (dx > 0) this.facingLeft = true;
        } else {
            if (dx < 0) this.facingLeft = true;
            if (dx > 0) this.facingLeft = false;
        }

        int newX = this.playerX + dx;
        int newY = this.playerY + dy;

        boolean canUpdate = false;
        // A vertical step is kept only if the new y stays in 0..115; otherwise y keeps its old
        // value.
        if (dy != 0) {
            if (newY < 0 || newY >= 116) {
                newY = this.playerY;
            } else {
                canUpdate = true;
            }
        }
        // A horizontal step is kept only if it leaves more than half a frame between the player
        // and each screen edge.
        if (dx != 0) {
            if (newX <= this.scrollX + (this.characterSprite.frameWidth >> 1) || newX >= this.scrollX + this.screenWidth - (this.characterSprite.frameWidth >> 1)) {
                newX = this.playerX;
            } else {
                canUpdate = true;
            }
        }
        // If either axis is valid, the combined position is tested once. If canStandAt refuses,
        // neither axis moves, so the player does not slide along walls.
        if (canUpdate)
        {
            if (this.canStandAt(newX, newY))
            {
                this.playerY = newY;
                this.playerX = newX;
            }
        }
        // Reports whether a step was requested, not whether the player moved.
        return dx != 0 || dy != 0;
    }

    // ================================================================
    // 冒泡排序敌人绘制顺序(按Y坐标升序，用于深度排序)
    // ================================================================
    void sortEnemies()
    {
        // Bubble sort on drawOrder by enemyY that swaps only strictly greater pairs, so slots with
        // equal Y keep their order. Positions change little between ticks, so one pass usually
        // suffices.
        boolean sorted = false;
        while (!sorted)
        {
            sorted = true;
            for (int i = 0; i < this.enemyCount - 1; i++)
            {
                int idxA = this.drawOrder[i];
                int idxB = this.drawOrder[i + 1];
                if (this.enemyY[idxA] > this.enemyY[idxB])
                {
                    sorted = false;
                    this.drawOrder[i] = idxB;
                    this.drawOrder[i + 1] = idxA;
                }
            }
        }
    }

    // ================================================================
    // 绘制横向sprite条带(带翻转方向判断)
    // ================================================================
    void drawSpriteRow(Graphics g, Sprite spr, int x, int y, boolean flip)
    {
        // Draws five frames side by side from x. Flipped, it runs right using frames 5, 4, 4, 4,
        // 3; otherwise it runs left using 2, 1, 1, 1, 0.
        int frameCount = 3;
        int fw = spr.frameWidth;
        if (flip)
        {
            // 翻转方向: 向右延伸绘制
            spr.drawFrameLow(g, x, y, 5);
            int fx = x + fw;
            for (int i = 0; i < frameCount; i++)
            {
                spr.drawFrameLow(g, fx, y, 4);
                fx += fw;
            }
            spr.drawFrameLow(g, fx, y, 3);
        } else
        {
            // 正常方向: 向左延伸绘制
            spr.drawFrameLow(g, x, y, 2);
            int fx = x - fw;
            for (int i = 0; i < frameCount; i++)
            {
                spr.drawFrameLow(g, fx, y, 1);
                fx -= fw;
            }
            spr.drawFrameLow(g, fx, y, 0);
        }
    }

    // ================================================================
    // 绘制所有敌人和角色(含阴影、动画状态)
    // ================================================================
    void drawEnemies(Graphics g)
    {
        // 绘制角色阴影
        this.shadowSprite.drawFrame(g, this.playerX - this.scrollX - (this.shadowSprite.frameWidth >> 1) - 10, this.playerY + 120 - 2 + 56);
        // The player's shadow is drawn before anything else. When no enemy is alive, only the
        // player needs drawing.
        if (this.aliveCount == 0)
        {
            this.drawPlayer(g);
            return;
        }
        int animFrame = 0;
        boolean playerDrawn = false;
        for (int i = 0; i < this.enemyCount; i++)
        {
            boolean visible = true;
            int idx = this.drawOrder[i];
            // The player is painted just before the first enemy, in Y order, whose Y is at least
            // the player's, so nearer sprites cover farther ones.
            if (!playerDrawn && this.enemyY[idx] >= this.playerY)
            {
                // 当敌人的Y坐标不小于玩家Y坐标时，先绘制玩家(保证深度排序)
                this.drawPlayer(g);
                playerDrawn = true;
            }
            int enemyType = this.mainType;
            if (this.enemySide[idx] == 1)
            {
                enemyType = this.partnerType;
            }
            // A type-7 enemy is drawn only while falling in state 2; in the other states it is
            // hidden.
            if (enemyType == 7)
            {
                // 类型7: 坠落特殊动画
                if (this.enemyState[idx] == 2)
                {
                    // Java division truncates toward zero, so progress goes from 7 at enemyDir =
                    // -screenHeight down to 1 as enemyDir nears 0. topFrame therefore climbs by
                    // six frames over the fall.
                    int progress = -(this.enemyDir[idx] * 7 + 6) / this.screenHeight + 1;
                    int topFrame;
                    if (this.enemySide[idx] == 0)
                    {
                        topFrame = (this.mainPic.columns << 1) - progress;
                    } else
                    {
                        topFrame = (this.partnerPic.columns << 1) - progress;
                    }
                    int botFrame = 11;
                    int shadowOffset = this.enemyY[idx] + 120 + this.enemyDir[idx] + (this.screenHeight >> 1);
                    if (topFrame <= 10)
                    {
                        // Early in the fall, the drop's distance from 96 is doubled; the result is
                        // then clamped so it never goes below the target Y.
                        shadowOffset = (shadowOffset - 96 << 1) + 96;
                    }
                    // spinFrame starts at 0. Past 3 it is mirrored with 5 - spinFrame, and a
                    // negative result becomes frame 7. botFrame stays 4 until spinFrame exceeds 2,
                    // then follows spinFrame + 2, with 4 moved to 5.
                    int spinFrame = topFrame - 7;
                    botFrame -= 7;
                    if (spinFrame > 2)
                    {
                        botFrame = spinFrame + 2;
                        if (botFrame == 4)
                        {
                            botFrame = 5;
                        }
                    }
                    if (spinFrame > 3)
                    {
                        spinFrame = 5 - spinFrame;
                    }
                    if (spinFrame < 0)
                    {
                        spinFrame = 7;
                    }
                    if (shadowOffset > this.enemyY[idx] + 120)
                    {
                        shadowOffset = this.enemyY[idx] + 120;
                    }
                    if (this.enemySide[idx] == 0)
                    {
                        this.mainPic.drawCentered(g, this.enemyX[idx], this.enemyY[idx] + 120, spinFrame);
                        this.mainPic.drawCentered(g, this.enemyX[idx], shadowOffset, botFrame);
                    } else
                    {
                        this.partnerPic.drawCentered(g, this.enemyX[idx], this.enemyY[idx] + 120, spinFrame);
                        this.partnerPic.drawCentered(g, this.enemyX[idx], shadowOffset, botFrame);
                    }
                }
            } else
            {
                // 普通敌人绘制
                switch (this.enemyState[idx])
                {
                    case 0:  // 已死亡
                        visible = false;
                        animFrame = 10;
                        break;
                    case 1:  // 等待/硬直
                    case 5:  // 攻击后恢复
                        // A waiting or stunned enemy in state 1 is hidden on even timer values, so
                        // it blinks; state 5 stays visible.
                        if ((this.stateTimer[idx] & 1) == 0 && this.enemyState[idx] == 1)
                        {
                            visible = false;
                        }
                        if (this.enemyFlip[idx])
                        {
                            animFrame = 3;
                        } else
                        {
                            animFrame = 8;
                        }
                        break;
                    // No break: knockback blinks every two timer steps and then uses the chase
                    // walk frames below.
                    case 6:  // 受击后退(闪烁显示)
                        if ((this.stateTimer[idx] >> 1 & 1) == 0)
                        {
                            visible = false;
                        }
                    case 2:  // 普通追逐动画
                        // The walk frame advances every two moving ticks. Facing right it uses
                        // frames 11 down to 8, otherwise 0 to 3.
                        int frameCycle = (this.stateTimer[idx] >> 1) % 4;
                        if (this.enemyFlip[idx])
                        {
                            animFrame = 11 - frameCycle;
                        } else
                        {
                            animFrame = frameCycle;
                        }
                        break;
                    case 3:  // 近身攻击
                        if (this.enemyFlip[idx])
                        {
                            animFrame = 12 + (this.stateTimer[idx] >> 1) % 2;
                        } else
                        {
                            animFrame = 5 + (this.stateTimer[idx] >> 1) % 2;
                        }
                        break;
                    // The body is hidden and the effect frame equals the death timer.
                    case 4:  // 死亡动画播放中
                        visible = false;
                        animFrame = this.stateTimer[idx];
                        this.effectSprite.drawFrameLow(g, this.enemyX[idx] - this.scrollX - 10, this.enemyY[idx] + 120 - this.effectSprite.frameHeight - 10, animFrame);
                        break;
                }
                if (visible)
                {
                    // Enemy Y shares the player's +120 screen offset, and the shadow is drawn 56
                    // pixels lower.
                    int drawX = this.enemyX[idx] - this.scrollX;
                    int drawY = this.enemyY[idx] + 120;
                    this.shadowSprite.drawFrame(g, drawX - (this.shadowSprite.frameWidth >> 1) - 10, drawY - (this.shadowSprite.frameHeight >> 1) + 56);
                    // Type-6 sprites are drawn only in state 2. Their bob counter advances once
                    // per paint, not per update.
                    if (enemyType == 6)
                    {
                        // 类型6: 飞行敌人(横向条带sprite, 上下浮动)
                        if (this.enemyState[idx] == 2)
                        {
                            this.enemyFrame[idx]++;
                            // Example: a counter of 7 folds to 10 - 7 = 3, so the offset goes 0..5
                            // and back.
                            if (this.enemyFrame[idx] == animFrames * 2)
                            {
                                this.enemyFrame[idx] = 0;
                            }
                            int yOffset = this.enemyFrame[idx];
                            if (yOffset > animFrames)
                            {
                                yOffset = animFrames * 2 - yOffset;
                            }
                            if (this.enemySide[idx] == 0)
                            {
                                this.drawSpriteRow(g, this.mainPic, drawX - (this.mainPic.frameWidth >> 1), yOffset + drawY - this.mainPic.frameHeight, this.enemyFlip[idx]);
                            } else
                            {
                                this.drawSpriteRow(g, this.partnerPic, drawX - (this.partnerPic.frameWidth >> 1), yOffset + drawY - this.partnerPic.frameHeight, this.enemyFlip[idx]);
                            }
                        }
                    } else if (this.enemyState[idx] == 7)
                    {
                        // 状态7: 心形道具sprite
                        this.heartSprite.drawFrame(g, drawX - (this.heartSprite.frameWidth >> 1), drawY - this.heartSprite.frameHeight + 56);
                    } else if (this.enemyState[idx] == 8)
                    {
                        // 状态8: 敌人道具sprite
                        this.enemySprite.drawFrame(g, drawX - (this.enemySprite.frameWidth >> 1), drawY - this.enemySprite.frameHeight + 56);
                    } else if (this.enemySide[idx] == 0)
                    {
                        this.mainPic.drawFrameLow(g, drawX - (this.mainPic.frameWidth >> 1), drawY - this.mainPic.frameHeight, animFrame);
                    } else
                    {
                        this.partnerPic.drawFrameLow(g, drawX - (this.partnerPic.frameWidth >> 1), drawY - this.partnerPic.frameHeight, animFrame);
                    }
                }
            }
        }
        // If every enemy is above the player, the player is drawn last.
        if (!playerDrawn)
        {
            this.drawPlayer(g);
        }
    }

    // ================================================================
    // 绘制玩家角色
    // ================================================================
    void drawPlayer(Graphics g)
    {
        // During invincibility every even countdown value skips the draw, which makes the player
        // blink.
        if (this.hitCooldown > 0 && (this.hitCooldown & 1) == 0)
        {
            return;
        }
        int animIndex = 0;
        boolean visible = true;
        int drawX = this.playerX - this.scrollX - (this.characterSprite.frameWidth >> 1);
        int drawY = this.playerY + 120 - this.characterSprite.frameHeight;
        switch (this.state)
        {
            case 0:  // 行走动画
                // walkFrame is 0..3. Walking shows frames 1..4 facing right or 11..8 facing left;
                // standing shows 0 or 7.
                int walkFrame = this.animStep >> 1;
                if (this.idle)
                {
                    if (this.facingLeft)
                    {
                        animIndex = 7;
                    } else
                    {
                        animIndex = 0;
                    }
                } else if (this.facingLeft)
                {
                    animIndex = 11 - walkFrame;
                } else
                {
                    animIndex = 1 + walkFrame;
                }
                break;
            // animStep 0..3 halves to 0..1, giving frames 5–6 facing right or 12–13 facing left.
            case 1:  // 攻击动画
                if (this.facingLeft)
                {
                    animIndex = 12 + (this.animStep >> 1);
                } else
                {
                    animIndex = 5 + (this.animStep >> 1);
                }
                break;
            case 2:  // 死亡动画(显示爆炸特效)
                // Shows effect frames 0..5 over the 36 death ticks while hiding the body, and
                // turns on the YOU LOSE blink.
                animIndex = this.animStep / 6;
                if (animIndex < 6)
                {
                    this.effectSprite.drawFrameLow(g, drawX + 12, drawY + 28, animIndex);
                }
                this.flashing = true;
                visible = false;
        }
        if (visible)
        {
            this.characterSprite.drawFrameLow(g, drawX, drawY, animIndex);
        }
    }

    // ================================================================
    // 主绘图方法 - 绘制地图、HUD、敌人、角色、文字等
    // ================================================================
    public void paint(Graphics g)
    {
        // Skips whole frames while maps or enemy sheets are being replaced.
        if (!this.ready) return;
        // While this flag is set, loadEnemySprites waits instead of dropping sheets this draw
        // uses.
        this.drawing = true;
        // 绘制主地图
        this.mainMap.drawLayer(g, 0, this.mainMap.tileHeight * 2);
        // 绘制覆盖地图
        this.overlayMap.drawLayer(g, 0, 0);
        // 绘制HUD面板
        this.hudSprite.drawFrame(g, 0, this.screenHeight - this.hudSprite.frameHeight);
        // 绘制敌人和角色
        this.drawEnemies(g);
        // "YOU LOSE"闪烁效果
        if (this.flashing && (this.frameCounter >> 1 & 1) == 0)
        {
            this.loseSprite.drawFrame(g, 71, 35);
        }
        // "GO!"标题动画(波次之间显示)
        if (!this.waveActive && !this.paused)
        {
            // frameCounter & 7 folded above 4 gives 0,1,2,3,4,3,2,1, so the GO sprite sways
            // between offsets -6 and -2 from the right edge.
            int frame = this.frameCounter & 7;
            if (frame > 4)
            {
                frame = 8 - frame;
            }
            this.goSprite.drawAligned(g, -6 + frame, 0, Graphics.RIGHT | Graphics.VCENTER);
        }
        String[] labels = {"返回", "菜单", "暂停"};
        // The clip is reset to the full screen before the texts are drawn, so they are not cut
        // off.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xFFFFFF);
        if (this.paused)
        {
            // The left label matches the menu key and the right label matches resume.
            g.drawString(labels[1], 2, 293, Graphics.TOP | Graphics.LEFT);
            g.drawString(labels[0], 187, 293, Graphics.TOP | Graphics.LEFT);
            g.drawString(labels[2], 120, 190, Graphics.TOP | Graphics.HCENTER);
        } else
        {
            // Outside pause, only the pause label is shown, at the right soft key position.
            g.drawString(labels[2], 187, 293, Graphics.TOP | Graphics.LEFT);
        }
        // 显示弹药数量
        if (this.ammo < 0) this.ammo = 0;
        g.setColor(0xFFFF00);
        g.drawString("" + this.ammo, 142, 295, Graphics.TOP | Graphics.LEFT);
        // "YOU WIN"闪烁(通关提示)
        if (this.waveEnded && (this.frameCounter >> 1 & 1) == 0)
        {
            this.winSprite.drawFrame(g, 60, 35);
        }
        // Clearing the flag lets a waiting loadEnemySprites continue. The counter then advances
        // the blink and sway phases.
        this.drawing = false;
        this.frameCounter++;
    }
}
