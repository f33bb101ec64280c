/*
 * Runs the login flow of a MIDP game as a stack of numbered screens. On each frame, paint draws
 * the screen whose number is at the top of stateStack. It then decodes any server replies waiting
 * in the client's slots through handleServerMessages, and finally consumes key and touch input
 * through handleInput before advancing frameTick. The key callbacks only mark entries in keyState
 * and keyPending, so all screen changes happen on the paint call. confirmAction writes a request
 * into sendBuffer through packetCodec and queues it on the client under a command number: 1
 * submits the account, 2 logs in, 3 creates a role and 59 changes the password. It then pushes
 * waiting state 86, and the matching reply pops that state and pushes the result screen. pushState
 * saves the cursor of the screen being left and popState restores it, so going back lands on the
 * item that was highlighted before.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * 游戏登录画布 - 负责处理登录界面的显示和用户交互
 *
 * 功能说明：
 * - 处理主菜单、帐号输入、服务器选择、角色选择等界面的显示
 * - 处理键盘和触屏输入
 * - 用状态栈管理界面切换（支持返回上一界面）
 * - 处理与服务器的网络消息通信
 *
 * 主要状态：
 * - state=10: 主菜单
 * - state=12: 输入帐号密码并提交（命令1）
 * - state=14: 选择服务器界面
 * - state=16: 输入帐号密码并登录（命令2）
 * - state=18: 连接所选服务器的等待动画
 * - state=19: 连接默认服务器的等待动画
 * - state=20: 选角色界面
 * - state=22: 创建角色界面
 * - state=24: 修改密码界面
 * - state=26: 设置界面
 * - state=27: 等待按下要设置的按键
 * - state=28: 正在获取服务器列表
 * - state=84: 消息提示界面
 * - state=85: 新帐号提示界面
 * - state=86: 等待服务器响应的动画界面
 * - state=88: 客户端版本过低提示
 * - state=216/218: 子菜单界面
 */
public final class LoginCanvas {

   // 键状态缓存大小
    private int keyBufferSize = 20;

    // 屏幕宽度
    short screenWidth;
     
    // 屏幕高度
    short screenHeight;
     
    // 屏幕水平偏移
    short offsetX;
     
    // 屏幕垂直偏移
    short offsetY;
     
    // 是否启用双缓冲（用户可选）
    byte doubleBuffer;
     
    // 触屏状态：2=有待处理的点击
    byte touchState;
    
    // 触屏水平坐标
    short touchX;
    
    // 触屏垂直坐标
    short touchY;
        
    // 主 MIDlet 类引用
    GmMidlet midlet;
        
    // 精灵帧索引基址
    Vec3 spriteSet = new Vec3();
        
    // 服务器返回的 ID，创建角色时发送
    private int serverId;
    
    // 角色数量（0-3）
    private int roleCount;
    
    // 存储 3 个角色的信息
    private Item[] roles = new Item[3];
     
    // 动画绘制器（播放精灵帧）
    AnimaPlayer painter;
     
    // 网络客户端（与服务器通信）
    PacketClient client;
     
    // 数据编码器/解码器（处理网络数据包的编码解码）
    DataCodec packetCodec;
     
    // 文本输入界面
    InputScreen textInput;
    
    // 帧计数器（用于延迟或动画）
    private int frameTick;
    
    // 光标索引，用于移动选择菜单
    private int cursorIndex;
     
    // 选角色界面中显示的角色索引；创建角色时为种族索引
    private int roleSelect;
     
    // 性别索引
    private int genderIndex;
    
    // 当前所处界面状态，决定绘制与逻辑
    int state;

    // 选中进入游戏的角色 ID
    int pendingRoleId;
    
    private int loginTimer;
    
    private int loginRetry;
    
    // 注册请求成功的次数，决定下次注册时发送的类型值
    int retryCount;
    
    // 只被清零的变量
    private int unusedG;
    
    // 左右按键的状态标记
    private int leftPressed;
    /**
     * Set to 1 when a right press is handled and cleared after the next paint has drawn with it.
     * The right-arrow sprite is drawn with this value as its frame, so it shows the pressed look
     * for exactly one frame after each press; leftPressed works the same way for the left arrow.
     */
    private int rightPressed;
    
    // 软键文字的纵坐标
    private int softKeyY;
     
    // 正在设置的按键索引
    int selectedKeyIndex;
    
    // StringBuffer对象，用于存储显示给用户的信息
    private StringBuffer messageBuffer = new StringBuffer();
    
    // 用于存储帐号密码的缓冲区
    StringBuffer accountText = new StringBuffer();
    /**
     * Never drawn. The account screens print a fixed eight-asterisk mask whatever its length, and
     * the text is sent as-is in the command 1 and command 2 packets.
     */
    StringBuffer passwordText = new StringBuffer();
      
    // 昵称
    private StringBuffer nicknameText = new StringBuffer();

     // 新密码和确认密码的缓冲区（修改密码时）
    private StringBuffer newPasswordText = new StringBuffer();
    /**
     * Only compared with newPasswordText before the change-password request is queued; the packet
     * itself carries newPasswordText alone.
     */
    private StringBuffer confirmPasswordText = new StringBuffer();
  
    // 服务器名称和地址，最多8个
    private StringBuffer[] serverNames = new StringBuffer[8];
    /**
     * Filled in parallel with serverNames from the server-list reply, index for index. State 18
     * connects to the entry at selectedServer. Entries at or beyond serverCount keep whatever text
     * they held before.
     */
    private StringBuffer[] serverAddresses = new StringBuffer[8];
     
    // 服务器数量
    private int serverCount;
     
    // 选中的服务器索引
    private int selectedServer;
     
    // 发送数据包用的缓冲区
    private byte[] sendBuffer = new byte[1024];
     
    // 状态栈，用于保存界面的导航历史（实现返回功能）
    private int[] stateStack = new int[32];
     
    // 光标索引栈，用于保存返回前的光标位置
    private int[] cursorStack = new int[32];
     
    // 指向当前状态的指针
    private int stackTop;
    
    // 键的状态数据（0=未按，1=刚按下，2=已处理）
    private int[] keyState = new int[keyBufferSize];
     
    // 待处理的按键释放标记
    private int[] keyPending = new int[keyBufferSize];
    
    // 设置是否被修改
    boolean needsSave;
    
    // 设置界面中各导航键对应的键值
    int[] keyCodes = new int[7];
      
    // 设置界面的选项标签
    private static String[] optionLabels = {
            "连接","双缓冲","导航键(上)","导航键(下)","导航键(左)","导航键(右)","导航键(确定)","导航键(左软键)","导航键(右软键)"
    };
    
    /**
     * 构造函数 - 初始化所有成员变量，设置初始界面
     * @param gs 父游戏界面
     */
    LoginCanvas(ImageCache gs) {
        // 初始化角色列表数组
    	for (int i = 0; i < 3; ++i) {
            // The three Item objects are created once and then overwritten field by field by the
            // login and create-role replies, so slot j always holds the j-th role of the latest
            // list.
            this.roles[i] = new Item();
        }

       // 初始化服务器名称和地址的StringBuffer数组
       for(int i = 0; i < 8; i++) {
            // Reused buffers: every reply clears them with delete and appends the decoded text
            // rather than allocating new objects.
            this.serverNames[i] = new StringBuffer();
            this.serverAddresses[i] = new StringBuffer();
        }
        
        this.needsSave = false;
        this.unusedG = 0;
        this.leftPressed = 0;
        this.rightPressed = 0;
        this.touchState = 0;
        this.serverCount = 0;
        this.frameTick = 0;
        this.loginTimer = 0;
        this.loginRetry = 0;
        this.cursorIndex = 0;
        
        // Slot 0 is a base entry holding state 0, which paint has no case for; the push below puts
        // the main menu at index 1. popState never lowers stackTop below 0, and the main menu
        // ignores the back key.
        this.stackTop = 0;  // 状态栈顶初始化为0
        this.stateStack[0] = 0;  // 初始状态为0
        this.cursorStack[0] = 0;  // 初始cursor为0
        
        // 设置初始界面为状态10（主菜单界面）
        this.pushState(10);  
        
        // Starts with no press or release pending, so keys registered before the canvas was built
        // do not fire on the first frame.
        this.resetKeyStates();  // 重置所有按键状态
        
        // 清空帐号、密码和昵称
        this.accountText.delete(0, this.accountText.length()).append("");
        this.passwordText.delete(0, this.passwordText.length()).append("");
        this.nicknameText.delete(0, this.nicknameText.length()).append("");
        // Stays 0 until a login reply (command 2, result 1) fills the role list.
        this.roleCount = 0;
    }

    /**
     * 重置所有按键状态
     */
    private void resetKeyStates() {
        // Clearing both arrays drops any recorded press and any pending release. It is called
        // around each text-input session, so keys used in the input screen do not also act on this
        // canvas afterwards.
        for(int i = 0; i < this.keyBufferSize; i++) {
            this.keyState[i] = 0;
            this.keyPending[i] = 0;
        }
    }

    /**
     * 绘制软键文字
     * @param screen 绘制目标
     * @param n 位置（0:左；其他:右）
     * @param label 文字在按钮标签表中的索引
     */
    private void drawSoftKey(ImageCache screen, int n, int label) {
    	// 如果宽度大于等于240，则软键文字上移40像素，否则在底部
        if(this.screenWidth >= 240) {
            // The value is kept in the field because handleInput places the soft-key touch zones
            // relative to it. Example: a 240x320 screen gives softKeyY 280, so the label is drawn
            // at 280 minus lineHeight and the touch boxes span y 260 to 290.
            this.softKeyY = this.screenHeight - 40;
        }else {
            this.softKeyY = this.screenHeight;
        }
        // Position 0 puts the label 5 px from the left edge. Any other value right-aligns it,
        // using its measured width, 5 px from the right edge.
        if(n == 0) {
            screen.drawText(5, this.softKeyY -screen.lineHeight, GameTables.buttonLabels[label], 16495978);
            return;
        }
        // Right-aligned position: screenWidth minus the label width minus 5. Example: width 240
        // and a label 30 px wide gives x 205.
        screen.drawText(this.screenWidth - TextCache.measureWidth(GameTables.buttonLabels[label]) - 5, this.softKeyY - screen.lineHeight, GameTables.buttonLabels[label], 16495978);
    }
    
    /**
     * 绘制界面UI和处理渲染
     * 根据当前状态进行不同的绘制操作
     * @param screen 绘制目标
     */
    final void paint(ImageCache screen)
    {
        // Re-read from the stack because the previous frame's reply or input handling may have
        // pushed or popped a screen.
        this.state = this.stateStack[this.stackTop];  // 获取当前状态

        ImageCache g = screen;

        // Each case only draws, except states 18, 19 and 28, which also pop themselves when their
        // condition is met, and the input screens, which collect confirmed text from textInput.
        switch(this.state) {
        /**
         * ========== state=10: 主菜单界面 ==========
         */
        case 10:
            // Wide screens use the offset-adjusted layout: rows 17 px apart, menu sprite frame 0
            // and cursor sprite secondaryBase+10. Example: cursor 2 draws at y 227+34 minus
            // offsetY. Narrow screens use fixed coordinates, frame 1, secondaryBase+11 and 13 px
            // rows.
            if(this.screenWidth >= 240) {
                this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 22, 0);
                this.painter.drawFrame(g, 121 - this.offsetX, 227 + this.cursorIndex * 17 - this.offsetY, this.spriteSet.secondaryBase + 10, this.cursorIndex);  // 光标
                break;
            }
            
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 22, 1);
            this.painter.drawFrame(g, 90, 159 + this.cursorIndex * 13, this.spriteSet.secondaryBase + 11, this.cursorIndex);  // 光标
            break;
        /**
         * ========== state=12: 输入帐号密码界面 ==========
         */
        case 12:
        	// States 12 and 16 share this layout. They differ only in the submit-button sprite and
        	// its x (secondaryBase+1 at 119 here, secondaryBase at 120 in state 16) and in the
        	// left soft-key label on the submit row.
        	this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            // 绘制未选中的选项
            this.painter.drawFrame(g, 63 - this.offsetX, 125 - this.offsetY, this.spriteSet.secondaryBase + 2, 1);
            this.painter.drawFrame(g, 62 - this.offsetX, 155 - this.offsetY, this.spriteSet.secondaryBase + 3, 1);
            this.painter.drawFrame(g, 119 - this.offsetX, 193 - this.offsetY, this.spriteSet.secondaryBase + 1, 1);
            
            // 处理不同选项的高亮显示
            switch (this.cursorIndex) {
            	// Every row is first drawn with frame 1, then the highlighted row is redrawn with
            	// frame 0 on top. The cursor icon sits at y 99, 129 or 167 for rows 0 to 2.
            	case 0: {
                    this.painter.drawFrame(g, 0 - this.offsetX, 99 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                    this.painter.drawFrame(g, 63 - this.offsetX, 125 - this.offsetY, this.spriteSet.secondaryBase + 2, 0);

                    this.drawSoftKey(g, 0, 2);
                    break;
                }case 1: {
                    this.painter.drawFrame(g, 0 - this.offsetX, 129 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                    this.painter.drawFrame(g, 62 - this.offsetX, 155 - this.offsetY, this.spriteSet.secondaryBase + 3, 0);

                    this.drawSoftKey(g, 0, 2);
                    break;
                }case 2: {
                    this.painter.drawFrame(g, 0 - this.offsetX, 167 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                    this.painter.drawFrame(g, 119 - this.offsetX, 193 - this.offsetY, this.spriteSet.secondaryBase + 1, 0);

                    this.drawSoftKey(g, 0, 3);
                    break;
                }
            }

            // 绘制输入框
            this.painter.drawFrame(g, 148 - this.offsetX, 122 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            this.painter.drawFrame(g, 148 - this.offsetX, 152 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            
            // 显示输入的内容
            g.drawText(106 - this.offsetX, 120 - g.lineHeight - this.offsetY, this.accountText.toString(), 16777215);
            // The password is never shown, not even its length; the mask is the same fixed string
            // whether the buffer is empty or full.
            g.drawText(106 - this.offsetX, 150 - g.lineHeight - this.offsetY, "********", 16777215);

            // 处理文本输入确认
            if(this.textInput.confirmed) {
                // The flag is cleared first so each confirmed text is stored once. cursorIndex
                // decides the target: row 0 takes the account and row 1 the password, and any
                // other row drops the text.
                this.textInput.confirmed = false;
                switch(this.cursorIndex) {
                case 0:
                    this.accountText.delete(0, this.accountText.length()).append(this.textInput.text);
                    break;
                case 1:
                    this.passwordText.delete(0, this.passwordText.length()).append(this.textInput.text);
                    break;
                }
                this.resetKeyStates();  // 重置按键状态
            }

            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=14: 选择服务器界面 ==========
         */
        case 14:
        	this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            // The cursor steps 30 px per row from y 72, while the name boxes start at y 95.
            // Example: cursor 1 puts the icon at y 102 and the second server row at y 125.
            this.painter.drawFrame(g, 0 - this.offsetX, 72 + this.cursorIndex * 30 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标

            // 循环绘制服务器列表中的所有服务器选项
            for(int i = 0; i < this.serverCount; i++) {
                // Only the first serverCount entries are drawn. With no servers only the cursor
                // appears, which state 28 normally prevents by fetching the list first.
                this.painter.drawFrame(g, this.screenWidth / 2, 95 + i * 30 - this.offsetY, this.spriteSet.iconBase + 26, 0);

                // 如果当前是选中的服务器，用高亮颜色显示
                if(this.cursorIndex == i) {
                    // The selected server name uses the highlight colour and the others the dim
                    // colour. Both are centred on half the screen width by their measured width.
                    g.drawText(this.screenWidth / 2 - TextCache.measureWidth(this.serverNames[i].toString()) / 2, 93 + i * 30 - g.lineHeight - this.offsetY, this.serverNames[i].toString(), 16773524);
                } else {
                    g.drawText(this.screenWidth / 2 - TextCache.measureWidth(this.serverNames[i].toString()) / 2, 93 + i * 30 - g.lineHeight - this.offsetY, this.serverNames[i].toString(), 11770984);
                }
            }

            // Left soft key shows label 7, which confirms the highlighted server; right soft key
            // shows label 0, which goes back.
            this.drawSoftKey(g, 0, 7);
            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=16: 登录界面（输入帐号密码） ==========
         */
        case 16:
            // Login screen reached after picking a server. pushState places its cursor on the
            // submit row (2), so a single confirm sends the stored account and password.
            this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            // 绘制未选中的选项
            this.painter.drawFrame(g, 63 - this.offsetX, 125 - this.offsetY, this.spriteSet.secondaryBase + 2, 1);
            this.painter.drawFrame(g, 62 - this.offsetX, 155 - this.offsetY, this.spriteSet.secondaryBase + 3, 1);
            this.painter.drawFrame(g, 120 - this.offsetX, 193 - this.offsetY, this.spriteSet.secondaryBase, 1);
            
            // 处理不同选项的高亮显示
            switch(this.cursorIndex) {
            case 0: {
                this.painter.drawFrame(g, 0 - this.offsetX, 99 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                this.painter.drawFrame(g, 63 - this.offsetX, 125 - this.offsetY, this.spriteSet.secondaryBase + 2, 0);

                this.drawSoftKey(g, 0, 2);
                break;
            }case 1: {
                this.painter.drawFrame(g, 0 - this.offsetX, 129 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                this.painter.drawFrame(g, 62 - this.offsetX, 155 - this.offsetY, this.spriteSet.secondaryBase + 3, 0);

                this.drawSoftKey(g, 0, 2);
                break;
            }case 2: {
                this.painter.drawFrame(g, 0 - this.offsetX, 167 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                this.painter.drawFrame(g, 120 - this.offsetX, 193 - this.offsetY, this.spriteSet.secondaryBase, 0);

                this.drawSoftKey(g, 0, 4);
            }
            }

            /* ==================== 绘制输入框 ==================== */
            this.painter.drawFrame(g, 148 - this.offsetX, 122 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            this.painter.drawFrame(g, 148 - this.offsetX, 152 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            
            /* ==================== 显示输入的帐号和密码 ==================== */
            // 显示输入的帐号（明文显示）
            g.drawText(106 - this.offsetX, 120 - g.lineHeight - this.offsetY, this.accountText.toString(), 16777215);
            
            // 密码以星号显示
            g.drawText(106 - this.offsetX, 150 - g.lineHeight - this.offsetY, "********", 16777215);

            /* ==================== 处理文本输入确认 ==================== */
            if(this.textInput.confirmed) {
                this.textInput.confirmed = false;
                switch(this.cursorIndex) {
                case 0:
                    // 确认后保存帐号
                    this.accountText.delete(0, this.accountText.length()).append(this.textInput.text);
                    break;
                case 1:
                    // 确认后保存密码
                    this.passwordText.delete(0, this.passwordText.length()).append(this.textInput.text);
                    break;
                }
                this.resetKeyStates();
            }

            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=18: 连接所选服务器的等待动画 ==========
         */
        case 18: {
            // Waiting screen shown while the selected server is being set up. Its sprite set is
            // iconBase+4: frame 0 is the backdrop, frames 1 to 3 bounce, and frame 4 is drawn
            // three times still.
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 4, 0);

            /* ==================== 绘制跳动动画（3个图块错开） ==================== */
            int bounce = this.frameTick / 2 % 6;
            // The phase 0..5 maps to lifts 0, 2, 4, 6, 4, 2 px, a triangle wave. Example:
            // frameTick 9 gives phase 4, lift (6-4)*2 = 4, so the tile draws at y 169.
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 70, 173 - bounce, this.spriteSet.iconBase + 4, 1);

            // Each later tile is one phase ahead, so the three tiles peak in turn and form a
            // travelling wave.
            bounce = (this.frameTick / 2 + 1) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 95, 173 - bounce, this.spriteSet.iconBase + 4, 2);

            bounce = (this.frameTick / 2 + 2) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 116, 173 - bounce, this.spriteSet.iconBase + 4, 3);

            this.painter.drawFrame(g, 135, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 150, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 165, 173, this.spriteSet.iconBase + 4, 4);

            /* ==================== 连接所选服务器 ==================== */
            if(this.frameTick >= 20) {
                // confirmAction reset frameTick to 0 when it pushed this state, so the switch
                // happens on about the 21st paint after the push. The address comes from the
                // chosen list entry, paired with 7974.
                this.client.setServer(this.serverAddresses[this.selectedServer].toString(), (short)7974);
                this.client.halt();
                // Popping reveals state 16, which was pushed just beneath. pushState(18) saved
                // 16's cursor of 2, so the restored cursor sits on the submit row.
                this.popState();
            }
            break;
        }
        /**
         * ========== state=19: 连接默认服务器的等待动画 ==========
         */
        case 19: {
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 4, 0);

            /* ==================== 绘制跳动动画（3个图块错开） ==================== */
            int bounce = this.frameTick / 2 % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 70, 173 - bounce, this.spriteSet.iconBase + 4, 1);

            bounce = (this.frameTick / 2 + 1) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 95, 173 - bounce, this.spriteSet.iconBase + 4, 2);

            bounce = (this.frameTick / 2 + 2) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 116, 173 - bounce, this.spriteSet.iconBase + 4, 3);

            this.painter.drawFrame(g, 135, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 150, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 165, 173, this.spriteSet.iconBase + 4, 4);

            /* ==================== 连接默认服务器 ==================== */
            if(this.frameTick >= 20) {
                // The address is read from the midlet setting named Game-Default-Server, with a
                // literal fallback, paired with 7456. It is used when the player backs out of the
                // login screen.
                this.client.setServer(this.midlet.setting("Game-Default-Server", "203.0.113.10"), (short)7456);
                this.client.halt();
                // Reached only from the back key on state 16, which popped 16 before pushing this
                // state, so popping here returns to the server list.
                this.popState();
            }

            break;
        }
        /**
         * ========== state=20: 选择角色界面 ==========
         */
        case 20:
            // Role browser. roleSelect cycles 0 to 2 whatever roleCount is, so empty slots can be
            // shown; details are drawn only for an existing role.
            this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            /* ==================== 显示已有角色信息 ==================== */
            if(this.roleSelect < this.roleCount) {
                // name is appended through an Object cast so its text content is added. The
                // portrait frame drawn below is race*2+gender; for example, race 1 with gender 1
                // picks frame 3, the same formula the create screen uses.
                this.messageBuffer.delete(0, this.messageBuffer.length()).append("昵称:").append((Object) this.roles[this.roleSelect].name);
                g.drawText(this.screenWidth / 2, 70 - this.offsetY, this.messageBuffer.toString(), 16775065);  // 显示昵称

                this.messageBuffer.delete(0, this.messageBuffer.length()).append("等级:").append(this.roles[this.roleSelect].level);
                g.drawText(this.screenWidth / 2, 90 - this.offsetY, this.messageBuffer.toString(), 16775065);  // 显示等级

                this.messageBuffer.delete(0, this.messageBuffer.length()).append("性别:").append(this.roles[this.roleSelect].gender == 0 ? "男" : "女");
                g.drawText(this.screenWidth / 2, 110 - this.offsetY, this.messageBuffer.toString(), 16775065);  // 显示性别
                
                // 绘制角色形象
                this.painter.drawFrame(g, 85 - this.offsetX, 70 - this.offsetY, this.spriteSet.panelBase, (this.roles[this.roleSelect].race << 1) + this.roles[this.roleSelect].gender);
            }

            // With no roles, this hint is shown instead of details, and confirm on row 0 does
            // nothing because roleSelect is never below 0.
            if(this.roleCount == 0) {
                g.drawText(this.screenWidth / 2, 80 - this.offsetY, "请先创建角色", 16775065);
            }

            /* ==================== 显示角色序号 ==================== */
            this.messageBuffer.delete(0, this.messageBuffer.length()).append(this.roleSelect + 1).append("/3");
            // Shows the browsed slot out of three, for example roleSelect 1 prints 2/3. The 3 is
            // fixed and does not follow roleCount.
            g.drawText(this.screenWidth / 2 - 65, this.screenHeight / 2 - 40, this.messageBuffer.toString(), 16775065);

            this.painter.drawFrame(g, this.screenWidth / 2 - 50, 158 - this.offsetY, this.spriteSet.iconBase + 3, 0);

            // 绘制光标
            this.painter.drawFrame(g, 0 - this.offsetX, 167 + this.cursorIndex * 30 - this.offsetY, this.spriteSet.iconBase + 2, 0);

            // 三个选项的阴影
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2 + 1, 171 - this.offsetY, "选择角色", 0);
            // Each label is drawn twice: first in black one pixel right and down as a shadow, then
            // in colour. All three are centred using the width of the first label.
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2+ 1, 201 - this.offsetY, "创建角色", 0);
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2 + 1, 231 - this.offsetY, "修改密码", 0);
            
            // 显示三个选项
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2, 170 - this.offsetY, "选择角色", 16775065);
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2, 200 - this.offsetY, "创建角色", 16775065);
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2, 230 - this.offsetY, "修改密码", 16775065);
            
            // 处理不同选项的按钮
            switch (this.cursorIndex) {
            // Only row 0 shows the left and right arrows, because left and right change roleSelect
            // only while the cursor is on that row.
            case 0: {
                this.painter.drawFrame(g, 41 - this.offsetX, 95 - this.offsetY, this.spriteSet.iconBase + 5, this.leftPressed);
                this.painter.drawFrame(g, 90 - this.offsetX, 95 - this.offsetY, this.spriteSet.iconBase + 6, this.rightPressed);
                this.drawSoftKey(g, 0, 7);
                break;
            }case 1: {
                this.drawSoftKey(g, 0, 5);
                break;
            }case 2: {
                this.drawSoftKey(g, 0, 2);
            }
            }

            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=22: 创建角色界面 ==========
         * 用户创建新角色，选择种族、性别、昵称
         */
        case 22:
            // Create-role form. Row 0 picks the race (roleSelect 0 to 2), row 1 the gender, row 2
            // the nickname, and row 3 sends the request.
            this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            // 绘制未选中的选项
            this.painter.drawFrame(g, 62 - this.offsetX, 140 - this.offsetY, this.spriteSet.secondaryBase + 4, 1);
            this.painter.drawFrame(g, 62 - this.offsetX, 170 - this.offsetY, this.spriteSet.secondaryBase + 8, 1);
            this.painter.drawFrame(g, 62 - this.offsetX, 200 - this.offsetY, this.spriteSet.secondaryBase + 9, 1);
            
            // 绘制角色形象
            this.painter.drawFrame(g, 140 - this.offsetX, 58 - this.offsetY, this.spriteSet.panelBase, (this.roleSelect << 1) + this.genderIndex);
            
            // 处理不同选项的高亮显示 
            switch(this.cursorIndex) {
            case 0:
            case 1:
            case 2: {
                // The cursor for rows 0 to 2 steps 30 px from y 114. Only the highlighted row's
                // label is redrawn with the active frame.
                this.painter.drawFrame(g, 0 - this.offsetX, 114 + this.cursorIndex * 30 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                if(this.cursorIndex == 0) {   // 高亮种族
                    this.painter.drawFrame(g, 62 - this.offsetX, 140 - this.offsetY, this.spriteSet.secondaryBase + 4, 0);
                }else if(this.cursorIndex == 1) {   // 高亮性别
                    this.painter.drawFrame(g, 62 - this.offsetX, 170 - this.offsetY, this.spriteSet.secondaryBase + 8, 0);
                }else if(this.cursorIndex == 2) {   // 高亮昵称
                    this.painter.drawFrame(g, 62 - this.offsetX, 200 - this.offsetY, this.spriteSet.secondaryBase + 9, 0);
                }
                
                this.drawSoftKey(g, 0, 2);
                break;
            }case 3: {
                // The create row uses a different base (123) so the cursor lines up with its text:
                // 123+90 gives y 213, next to the label drawn at y 216.
                this.painter.drawFrame(g, 0 - this.offsetX, 123 + this.cursorIndex * 30 - this.offsetY, this.spriteSet.iconBase + 2, 0);  // 光标
                this.drawSoftKey(g, 0, 5);
            }
            }

            /* ==================== 绘制“创建角色”按钮文字和阴影 ==================== */
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2 + 1, 217 - this.offsetY, "创建角色", 0);//阴影
            g.drawText((this.screenWidth - TextCache.measureWidth("选择角色")) / 2, 216 - this.offsetY, "创建角色", 16775065);
            
            /* ==================== 绘制输入框 ==================== */
            for(int i = 0; i < 3; i++) {
                // Three input boxes at y 137, 167 and 197. The nickname is then centred about x
                // 136 plus half a character width by its measured width.
                this.painter.drawFrame(g, 143 - this.offsetX, 137 + i * 30 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            }

            // 显示昵称
            g.drawText(136 + g.charWidth / 2 - TextCache.measureWidth(this.nicknameText.toString()) / 2 - this.offsetX, 195 - g.lineHeight - this.offsetY, this.nicknameText.toString(), 16775065);
            
            // 显示种族
            if(this.roleSelect == 0) {
                // Race indices 0 and 1 have their own labels. Any other value, which the selection
                // code keeps at 2, shows the third.
                g.drawText(136 - this.offsetX, 135 - g.lineHeight - this.offsetY, "人", 16775065);
            }
            else if(this.roleSelect == 1) {
                g.drawText(136 - this.offsetX, 135 - g.lineHeight - this.offsetY, "魔", 16775065);
            }else {
                g.drawText(136 - this.offsetX, 135 - g.lineHeight - this.offsetY, "仙", 16775065);
            }
            
            // 显示性别
            if(this.genderIndex == 0) {
                g.drawText(136 - this.offsetX, 165 - g.lineHeight - this.offsetY, "男", 16775065);
            } else {
                g.drawText(136 - this.offsetX, 165 - g.lineHeight - this.offsetY, "女", 16775065);
            }
            
            // 绘制左右箭头
            switch(this.cursorIndex) {
            // The arrows follow the row being edited: y 132 for race and y 162 for gender. Rows 2
            // and 3 show none.
            case 0:
                this.painter.drawFrame(g, 125 - this.offsetX, 132 - this.offsetY, this.spriteSet.iconBase + 5, this.leftPressed);
                this.painter.drawFrame(g, 165 - this.offsetX, 132 - this.offsetY, this.spriteSet.iconBase + 6, this.rightPressed);
                break;
            case 1:
                this.painter.drawFrame(g, 125 - this.offsetX, 162 - this.offsetY, this.spriteSet.iconBase + 5, this.leftPressed);
                this.painter.drawFrame(g, 165 - this.offsetX, 162 - this.offsetY, this.spriteSet.iconBase + 6, this.rightPressed);
            }

            /* ==================== 处理输入确认（昵称输入） ==================== */
            if(this.textInput.confirmed) {
                // Cleared before use so the confirmed text is taken once.
                this.textInput.confirmed = false;
                switch(this.cursorIndex) {
                case 2: {
                    // Only the nickname row stores text. Text confirmed while the cursor is
                    // elsewhere is discarded, though the key reset still runs.
                    this.nicknameText.delete(0, this.nicknameText.length()).append(this.textInput.text);
                }
                }

                this.resetKeyStates();
            }

            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=24: 修改密码界面 ==========
         */
        case 24:
            // Change-password form. The panel and cursor use fixed coordinates, while the labels
            // and boxes subtract the screen offsets. The cursor steps 30 px from y 99 for rows 0
            // to 2.
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 25, 0);

            // 绘制光标
            this.painter.drawFrame(g, 0, 99 + this.cursorIndex * 30, this.spriteSet.iconBase + 2, 0);

            // 显示输入框标签（阴影效果）
            g.drawText(33 - this.offsetX, 103 - this.offsetY, "新密码:", 0);
            // Shadowed labels: black one pixel right and down, then the highlight colour on top.
            g.drawText(32 - this.offsetX, 102 - this.offsetY, "新密码:", 16773524);

            g.drawText(33 - this.offsetX, 133 - this.offsetY, "重复密码:", 0);
            g.drawText(32 - this.offsetX, 132 - this.offsetY, "重复密码:", 16773524);

            g.drawText(((this.screenWidth / 2) - 30) + 1, 163 - this.offsetY, "修改密码", 0);
            g.drawText((this.screenWidth / 2) - 30, 162 - this.offsetY, "修改密码", 16773524);

            /* ==================== 绘制输入框和文本 ==================== */
            this.painter.drawFrame(g, 148 - this.offsetX, 122 - this.offsetY, this.spriteSet.iconBase + 26, 0);
            this.painter.drawFrame(g, 148 - this.offsetX, 152 - this.offsetY, this.spriteSet.iconBase + 26, 0);

            // Unlike the login screens, both new-password fields are drawn in plain text.
            g.drawText(106 - this.offsetX, 120 - g.lineHeight - this.offsetY, this.newPasswordText.toString(), 16777215);
            g.drawText(106 - this.offsetX, 150 - g.lineHeight - this.offsetY, this.confirmPasswordText.toString(), 16777215);

            // Label 8 marks the submit row; the text rows show label 2.
            if(this.cursorIndex == 2) {
                this.drawSoftKey(g, 0, 8);
            }else {
                this.drawSoftKey(g, 0, 2);
            }

            this.drawSoftKey(g, 1, 0);

            /* ==================== 处理输入确认 ==================== */
            if(this.textInput.confirmed) {
                // Row 0 fills the new password and row 1 the confirmation. Any other row drops the
                // text.
                this.textInput.confirmed = false;
                switch(this.cursorIndex) {
                case 0:
                    this.newPasswordText.delete(0, this.newPasswordText.length()).append(this.textInput.text);
                    break;
                case 1:
                    this.confirmPasswordText.delete(0, this.confirmPasswordText.length()).append(this.textInput.text);
                }
                this.resetKeyStates();
            }

            break;
        /**
         * ========== state=26: 设置界面 ==========
         * 显示和修改设置（连接方式、双缓冲、按键）
         */
        case 26: {
    	    // Settings screen. Rows 0 and 1 (connection mode and double buffer) change with left
    	    // and right; rows 2 to 8 select a key to reassign.
    	    this.painter.drawFrame(g, 100 - this.offsetX, 150 - this.offsetY, this.spriteSet.iconBase + 25, 0);

            /* ==================== 计算显示偏移量 ==================== */
            short dx = this.offsetX;
            short dy = this.offsetY;
            // The offsets are clamped so the list stays on screen. If offsetX exceeds 20, dx
            // becomes 10; if offsetY exceeds 40, dy becomes 30. Example: offsetY 50 gives dy 30,
            // so the first row draws at y 10.
            if(20 - dx < 0) {
                dx = 10;
            }

            if(40 - dy < 0) {
                dy = 30;
            }

            /* ==================== 绘制选中项的高亮效果 ==================== */
            if(this.cursorIndex < 2) {
                // Rows are 16 px apart, hence the shift by 4. Example: cursor 1 puts the arrows at
                // y 68 minus dy.
                this.painter.drawFrame(g, 90 - dx, 52 + (this.cursorIndex << 4) - dy, this.spriteSet.iconBase + 5, this.leftPressed);
                this.painter.drawFrame(g, 150 - dx, 52 + (this.cursorIndex << 4) - dy, this.spriteSet.iconBase + 6, this.rightPressed);
            }
            else {
                // Key rows get a full-width highlight bar instead of arrows. Example: cursor 4
                // fills from y 104 minus dy, 16 px tall. The bar's x stays at 10 regardless of dx.
                g.fillRect(10, 40 + (this.cursorIndex << 4) - dy, this.screenWidth - 20, 16, 18846);  // 高亮键设置菜单项
            }

            /* ==================== 显示连接方式选项 ==================== */
            g.drawText(20 - dx, 40 - dy, "连接", 16773524);
            // Modes 0 to 2 each have a label. The arrow handlers keep client.mode within that
            // range, and any other value would leave the value column blank.
            if(this.client.mode == 0) {
                g.drawText(100 - dx, 40 - dy, "WAP", 16773524);
            } else if(this.client.mode == 1) {
                g.drawText(100 - dx, 40 - dy, "NET1", 16773524);
            } else if(this.client.mode == 2) {
                g.drawText(100 - dx, 40 - dy, "NET2", 16773524);
            }

            /* ==================== 显示双缓冲选项 ==================== */
            g.drawText(20 - dx, 56 - dy, "双缓冲", 16773524);
            // 0 shows the no label and any non-zero value the yes label, matching how the arrows
            // toggle between 0 and 1.
            g.drawText(100 - dx, 56 - dy, this.doubleBuffer == 0 ? "否" : "是", 16773524);

            /* ==================== 显示键设置菜单项 ==================== */
            for(int i = 2; i < 9; i++) {
                // Settings rows 2 to 8 pair optionLabels[i] with keyCodes[i-2]. The 7 entries of
                // keyCodes line up with the last 7 of the 9 labels.
                g.drawText(20 - dx, 40 + i * 16 - dy, new StringBuffer(String.valueOf(optionLabels[i])).append(" :   ").append
               				(this.keyCodes[i -2]).toString(), 16773524);
            }
            
            /* ==================== 显示连接状态信息 ==================== */
            g.drawText(20- dx, 194 - dy, new StringBuffer("状态:").append(this.client.statusText).toString(), 16773524);

            // Left soft key label 8; confirm on a key row opens state 27.
            this.drawSoftKey(g, 0, 8);
            this.drawSoftKey(g, 1, 0);
            break;
        }
        /**
         * ========== state=27: 等待按下要设置的按键 ==========
         */
        case 27:
            /* ==================== 绘制白色弹窗框 ==================== */
            g.fillRect(this.screenWidth / 2 - 80, this.screenHeight / 2 - 30, 160, 60, 16777215);

            /* ==================== 显示闪烁的提示文字 ==================== */
            if(this.frameTick / 3 % 3 > 0) {
                // Blinks the prompt. frameTick/3 % 3 is 0 for frames 0 to 2 of every 9 and 1 or 2
                // for the rest, so the text shows for 6 frames and hides for 3. The prompt names
                // optionLabels[selectedKeyIndex], the row that was confirmed.
                g.drawText(this.screenWidth / 2 - 60, this.screenHeight / 2 - 10, new StringBuffer("按下[").append(optionLabels[this.selectedKeyIndex]).append("]").toString(), 0);
            }
            
            break;
        /**
         * ========== state=28: 正在获取服务器列表 ==========
         * 收到服务器列表后返回上一界面
         */
        case 28:
        	// Shown on top of state 14 until the server list arrives; it has no timeout, though
        	// the back key pops it.
        	this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 25, 0);

            // The spinner advances every 2 frames through 4 phases, adding one dot per phase.
            // Example: frameTick 5 gives phase 2, two dots and a bar.
            switch ((this.frameTick / 2) % 4) {
            case 0: {
                g.drawText(20, this.screenHeight / 2 - 16, "正在获取服务器列表请稍等", 16773524);
                g.drawText(this.screenWidth / 2, this.screenHeight / 2 + 16, "-", 16773524);
                break;
            }
            case 1: {
                g.drawText(20, this.screenHeight / 2 - 16, "正在获取服务器列表请稍等.", 16773524);
                g.drawText(this.screenWidth / 2, this.screenHeight / 2 + 16, "\\", 16773524);
                break;
            }
            case 2: {
                g.drawText(20, this.screenHeight / 2 - 16, "正在获取服务器列表请稍等..", 16773524);
                g.drawText(this.screenWidth / 2, this.screenHeight / 2 + 16, "|", 16773524);
                break;
            }case 3: {
                g.drawText(20, this.screenHeight / 2 - 16, "正在获取服务器列表请稍等...", 16773524);
                g.drawText(this.screenWidth / 2, this.screenHeight / 2 + 16, "/", 16773524);
            }
            }

            /* ==================== 已收到服务器列表 ==================== */
            if(this.serverCount != 0) {
                // Any non-zero count ends the wait and reveals state 14 beneath. A reply listing
                // zero servers leaves this screen spinning.
                this.popState();
            }
            break;
        /**
         * ========== state=84: 消息提示界面 ==========
         */
        case 84:
            // Generic message screen. Whoever pushes state 84 fills messageBuffer first, and the
            // back key pops it.
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 25, 0);
            g.drawText(20, this.screenHeight / 2 - 16, this.messageBuffer.toString(), 16773524);
            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=85: 新帐号提示界面 ==========
         */
        case 85:
        	// Shown after a successful account submission, with the server's own message on the
        	// first line.
        	this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 25, 0);

            /* ==================== 绘制提示文字 ==================== */
            g.drawText(20, this.screenHeight / 2 - 16 - 30, this.messageBuffer.toString(), 16773524);
            // The two fixed lines below tell the player that confirm continues to server
            // selection, which confirmAction case 85 does.
            g.drawText(20, this.screenHeight / 2 - 16, "(尽快登录portal.example补全资料)", 16773524);
            g.drawText(20, this.screenHeight / 2 - 16 + 30, "=>按[确定]选择服务器", 16773524);
            this.drawSoftKey(g, 0, 8);
            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=86: 等待服务器响应的动画界面 ==========
         */
        case 86: {
            // Shown while a request is in flight. It leaves only when handleServerMessages pops it
            // on the reply, or when the back key pops it.
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 4, 0);

            /* ==================== 绘制跳动动画（3个图块错开） ==================== */
            int bounce = this.frameTick / 2 % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 70, 173 - bounce, this.spriteSet.iconBase + 4, 1);

            bounce = (this.frameTick / 2 + 1) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 95, 173 - bounce, this.spriteSet.iconBase + 4, 2);

            bounce = (this.frameTick / 2 + 2) % 6;
            bounce = bounce >= 4 ? (6 - bounce) * 2 : bounce * 2;
            this.painter.drawFrame(g, 116, 173 - bounce, this.spriteSet.iconBase + 4, 3);

            this.painter.drawFrame(g, 135, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 150, 173, this.spriteSet.iconBase + 4, 4);
            this.painter.drawFrame(g, 165, 173, this.spriteSet.iconBase + 4, 4);
             
            break;
        }
        /**
         * ========== state=88: 版本过低下载提示 ==========
         */
        case 88:
            // Confirm on this screen hands messageBuffer, the text from the triggering reply, to
            // platformRequest.
            this.painter.drawFrame(g, 100, 150, this.spriteSet.iconBase + 25, 0);

            /* ==================== 绘制版本过低提示文字 ==================== */
            g.drawText(20, 80, "客户端版本过低，", 16773524);
            g.drawText(20, 110, "是否下载最新版本？", 16773524);
            /* ==================== 绘制软键 ==================== */
            this.drawSoftKey(g, 0, 26);
            // Back simply pops, leaving the client in place.
            this.drawSoftKey(g, 1, 0);
            break;
        /**
         * ========== state=216: 子菜单界面 ==========
         */
        case 216:
            // Two-item menu. The item under the cursor is drawn with frame 2 and the other with
            // frame 3.
            this.painter.drawFrame(g, -1, 90, this.spriteSet.iconBase + 14, 0);

            // Each item picks its own frame from whether the cursor is on it.
            if(this.cursorIndex == 0) {
                this.painter.drawFrame(g, 15, 55, this.spriteSet.iconBase + 10, 2);
            } else {
                this.painter.drawFrame(g, 15, 55, this.spriteSet.iconBase + 10, 3);
            }
            if(this.cursorIndex == 1) {
                this.painter.drawFrame(g, 15, 78, this.spriteSet.iconBase + 11, 2);
            } else {
                this.painter.drawFrame(g, 15, 78, this.spriteSet.iconBase + 11, 3);
            }

            this.painter.drawFrame(g, -30, 54 + this.cursorIndex * 24, this.spriteSet.iconBase + 3, 0);
            break;
        /**
         * ========== state=218: 子菜单界面 ==========
         */
        case 218:
            this.painter.drawFrame(g, -1, 90, this.spriteSet.iconBase + 14, 0);
            // Here the cursor index selects the frame of a single sprite instead of toggling two.
            this.painter.drawFrame(g, 15, 78, this.spriteSet.iconBase + 13, this.cursorIndex);
            this.painter.drawFrame(g, -10, 54 + this.cursorIndex * 24, this.spriteSet.iconBase + 3, 0);
            break;
        }

        // 绘制完成后，重置方向键状态
        if(this.leftPressed != 0) {
            // Reset after drawing, so an arrow drawn pressed this frame shows released next frame
            // unless another press sets it again in handleInput below.
            this.leftPressed = 0;
        }

        if(this.rightPressed != 0) {
            this.rightPressed = 0;
        }
        /* ==================== 处理服务器消息和按键事件 ==================== */
        this.handleServerMessages();

        // Runs after reply handling. It switches on the state read at the top of paint, not on any
        // newer stack top left by handleServerMessages.
        this.handleInput();

        // Refreshed so code reading state between frames sees the screen left by this frame's
        // reply and input handling.
        this.state = this.stateStack[this.stackTop];
        
        // The frame clock behind every animation and the 20-frame connect delay. States 18 and 19
        // rely on it being reset to 0 just before they are pushed.
        this.frameTick++;
    }

    /**
     * 将新状态压入状态栈
     * @param newState 新状态
     */
    private void pushState(int newState) {
        // Every push resets the race and gender picks. Entering the create form always starts at
        // race 0 and gender 0, and the role browser always starts at slot 0.
        this.roleSelect = 0;
        this.genderIndex = 0;

        // The outgoing screen's cursor is saved in its own slot before the top moves, which is
        // what popState reads back.
        this.cursorStack[this.stackTop] = this.cursorIndex;
        
        this.stackTop += 1;
        this.stateStack[this.stackTop] = newState;

        // The new screen starts at row 0; its saved slot is also zeroed until it is left.
        this.cursorStack[this.stackTop] = 0;
        this.cursorIndex = 0;
        
        // The login screen is the only state that starts elsewhere: its cursor goes straight to
        // submit.
        if(newState == 16) {  // 登录界面默认选中提交项
            this.cursorIndex = 2;
        }
    }
    
    /**
     * 回到上一个状态
     */
    final void popState() {
        // At the base entry nothing changes, so extra pops are harmless.
        if(this.stackTop > 0) {
            this.stackTop--;
            // Restoring the cursor saved by the matching push returns the user to the item they
            // confirmed from.
            this.cursorIndex = this.cursorStack[this.stackTop];
        }
    }

    /**
     * 处理用户输入（键盘和触屏）
     * 根据用户的按键输入更新当前状态和选项   
     */
    private void handleInput() {
        // 处理向上方向键
        if(this.keyState[0] == 1 || this.keyState[12] == 1) {
            // Up comes from slot 0 or slot 12 (keypad 2). A handled press is marked 2, so a held
            // key acts once; it acts again only after its release clears the slot to 0.
            if(this.keyState[0] == 1) {
                this.keyState[0] = 2;
            }

            if(this.keyState[12] == 1) {
                this.keyState[12] = 2;
            }

            // 根据当前状态处理向上键
            switch(this.state) {
                // Each screen wraps at its own item count: 4 rows on 10 and 22, 3 rows on 12, 16,
                // 20 and 24, serverCount rows on 14, and 9 rows on 26. Example: up from row 0 on
                // state 24 goes to row 2.
                case 10:
                case 22: {
                    if(this.cursorIndex > 0) {
                        this.cursorIndex--;
                        break;
                    }
                    this.cursorIndex = 3;
                    break;
                }case 12:
                case 16:
                case 20:
                case 24: {
                    if(this.cursorIndex > 0) {
                        this.cursorIndex--;
                        break;
                    }
                    this.cursorIndex = 2;
                    break;
                }case 14: {
                    if(this.cursorIndex > 0) {
                        this.cursorIndex--;
                        break;
                    }
                    // Wraps to the last listed server. Example: with 3 servers, up from row 0
                    // selects row 2.
                    this.cursorIndex = this.serverCount - 1;
                    break;
                }case 26: {
                    if(this.cursorIndex > 0) {
                        this.cursorIndex--;
                        break;
                    }
                    // The settings list has rows 0 to 8, so the wrap goes to 8.
                    this.cursorIndex = 8;
                }
            }
        }
        
        // 处理向下方向键
        if(this.keyState[1] == 1 || this.keyState[18] == 1) {
            // Down comes from slot 1 or slot 18 (keypad 8), using the same mark-as-handled rule as
            // up.
            if(this.keyState[1] == 1) {
                this.keyState[1] = 2;
            }

            if(this.keyState[18] == 1) {
                this.keyState[18] = 2;
            }

            switch(this.state) {
                // Mirror of the up wrap: past the last row the cursor returns to 0. Example: down
                // from row 3 on the main menu gives row 0.
                case 10:
                case 22: {
                    if(this.cursorIndex < 3) {
                        this.cursorIndex++;
                        break;
                    }
                    this.cursorIndex = 0;
                    break;
                }case 12:
                case 16:
                case 20:
                case 24: {
                    if(this.cursorIndex < 2) {
                        this.cursorIndex++;
                        break;
                    }
                    this.cursorIndex = 0;
                    break;
                }case 14: {
                    // Stops at the last listed server before wrapping to the first.
                    if(this.cursorIndex < this.serverCount - 1) {
                        this.cursorIndex++;
                        break;
                    }
                    this.cursorIndex = 0;
                    break;
                }case 26: {
                    if(this.cursorIndex < 8) {
                        this.cursorIndex++;
                        break;
                    }
                    this.cursorIndex = 0;
                }
            }
        }

        // 处理向左方向键
        if(this.keyState[2] == 1 || this.keyState[14] == 1) {
            // Left comes from slot 2 or slot 14 (keypad 4).
            if(this.keyState[2] == 1) {
                this.keyState[2] = 2;
            }

            if(this.keyState[14] == 1) {
                this.keyState[14] = 2;
            }

            switch(this.state) {
            // On the role browser, left only acts on row 0, cycling the viewed slot 2, 1, 0 and
            // then back to 2.
            case 20: {
                switch (this.cursorIndex) {
                case 0: {
                    if(this.roleSelect > 0) {
                        this.roleSelect--;
                        break;
                    }
                    this.roleSelect = 2;
                    break;
                }
              }
              break;
            }
            // On the create form, row 0 steps the race down with wrap and row 1 flips the gender.
            // Since there are only two genders, left and right both toggle.
            case 22: {
                switch(this.cursorIndex) {
                case 0: {
                    if(this.roleSelect > 0) {
                        this.roleSelect--;
                    }else {
                        this.roleSelect = 2;
                    }
                    this.leftPressed = 1;
                    break;
                }case 1: {
                    this.genderIndex = (this.genderIndex == 0 ? 1 : 0);
                    this.leftPressed = 1;
                    break;
                }
                }
                break;
            }
            case 26:
                switch(this.cursorIndex) {
                case 0: {
                    // The mode is clamped at 0 rather than wrapped, yet needsSave is still set
                    // even when nothing changed.
                    if(this.client.mode > 0) {
                        this.client.mode--;
                    }
                    this.needsSave = true;
                    break;
                }case 1: {
                    // Double buffering is a plain toggle, so left and right have the same effect.
                    if(this.doubleBuffer == 0) {
                        this.doubleBuffer = 1;
                    } else {
                        this.doubleBuffer = 0;
                    }

                    this.needsSave = true;
                    break;
                }
               }
                break;
            }
            // Set for every screen so the left-arrow sprite, wherever it is drawn, shows pressed
            // on the next paint.
            this.leftPressed = 1;
        }

        // 处理向右方向键
        if(this.keyState[3] == 1 || this.keyState[16] == 1) {
            // Right comes from slot 3 or slot 16 (keypad 6). It mirrors left: slots and races step
            // up with wrap, and the connection mode is clamped at 2.
            if(this.keyState[3] == 1) {
                this.keyState[3] = 2;
            }

            if(this.keyState[16] == 1) {
                this.keyState[16] = 2;
            }

            switch(this.state) {
            case 20: {
                switch (this.cursorIndex) {
                case 0: {
                    // Example: from slot 2, right wraps the viewed slot to 0.
                    if(this.roleSelect < 2) {
                        this.roleSelect++;
                        break;
                    }
                    this.roleSelect = 0;
                    break;
                }
                 }
                 break;
            }
            case 22: {
                switch(this.cursorIndex) {
                case 0: {
                    if(this.roleSelect < 2) {
                        this.roleSelect++;
                    }else {
                        this.roleSelect = 0;
                    }
                    this.rightPressed = 1;
                    break;
                }case 1: {
                    this.genderIndex = (this.genderIndex == 0 ? 1 : 0);
                    this.rightPressed = 1;
                    break;
                }
                }
                break;
            }
            case 26:{
                switch(this.cursorIndex) {
                case 0: {
                    // The upper clamp matches the three mode labels 0 to 2 drawn on the settings
                    // screen.
                    if(this.client.mode < 2) {
                    	this.client.mode++;
                    }
                    needsSave = true;
                    break;
                }case 1: {
                    if(this.doubleBuffer == 0) {
                        this.doubleBuffer = 1;
                    } else {
                        this.doubleBuffer = 0;
                    }
                    needsSave = true;
                    break;
                }
                }
                break;
            }
            }
            // Marks the right arrow pressed for the next paint, as left does.
            this.rightPressed = 1;
        }

        // 处理触屏点击
        if(this.touchState == 2) {
            // A pending tap (touchState 2) is handled once here. Only the main menu has item hit
            // areas; other screens react only to the soft-key zones below.
            switch(this.state) {
            case 10: {
                // Four 120x16 boxes centred horizontally, with tops at y 212, 229, 246 and 263 (17
                // px apart), matching the wide-screen menu spacing. Example: width 240 and offsetX
                // 0 gives x 60 to 180.
                if(RectUtil.contains(this.touchX, this.touchY, this.screenWidth / 2 - 60 - this.offsetX, 212 - this.offsetY, 120, 16)) {
                    this.cursorIndex = 0;
                }else if(RectUtil.contains(this.touchX, this.touchY, this.screenWidth / 2 - 60 - this.offsetX, 229 - this.offsetY, 120, 16)) {
                    this.cursorIndex = 1;
                }else if(RectUtil.contains(this.touchX, this.touchY, this.screenWidth / 2 - 60 - this.offsetX, 246 - this.offsetY, 120, 16)) {
                    this.cursorIndex = 2;
                }else if(RectUtil.contains(this.touchX, this.touchY, this.screenWidth / 2 - 60 - this.offsetX, 263 - this.offsetY, 120, 16)) {
                    this.cursorIndex = 3;
                }else {
                    // A miss leaves the cursor as it was and skips the confirm, but the soft-key
                    // checks below still run.
                    break; // 四项之外的点击不确认
                }

                // A hit both moves the cursor and confirms immediately, so one tap opens the item.
                this.confirmAction();
                break;
            }}

            // Tapping a 40x30 corner box near softKeyY fakes a soft-key press by setting its slot
            // to 1. The confirm and back checks below then handle it in this same call.
            if(RectUtil.contains(this.touchX, this.touchY, 0,this.softKeyY - 20, 40, 30 )) {  // 左软键区域
                this.keyState[5] = 1;
            }else if(RectUtil.contains(this.touchX, this.touchY, this.screenWidth - 40, this.softKeyY - 20, 40, 30 )) {  // 右软键区域
                this.keyState[6] = 1;
            }

            // The tap is consumed even if it hit nothing.
            this.touchState = 0;
        }

        // 处理确认
        if(this.keyState[5] == 1 || this.keyState[4] == 1 || this.keyState[15] == 1) {
            // Confirm comes from slot 5 (left soft key), slot 4, or slot 15 (keypad 5).
            if(this.keyState[5] == 1) {
                this.keyState[5] = 2;
            }

            if(this.keyState[4] == 1) {
                this.keyState[4] = 2;
            }

            if(this.keyState[15] == 1) {
                this.keyState[15] = 2;
            }

            // Only these screens accept confirm. States 27, 28, 84 and 86 ignore it, so waiting
            // and message screens can only be left by the back key or a reply.
            switch(this.state) {
            case 10: 
            case 12: 
            case 14: 
            case 16: 
            case 18: 
            case 20: 
            case 22: 
            case 24: 
            case 26: 
            case 85: 
            case 88: {
                this.confirmAction();
            }}
        }

        // 返回
        if(this.keyState[6] == 1) {
            // Back comes only from slot 6, which the right soft key or its touch zone sets.
            this.keyState[6] = 2;
            switch(this.state) {
            case 10:   // 主菜单不响应返回
                break;
            case 16:   // 登录界面返回时改为连接默认服务器
            	// Leaving the login screen releases the client, then swaps it for the
            	// default-server wait. After 20 frames that wait pops back to the server list.
            	this.client.release();
                this.popState();
                // Reset so state 19 counts its 20 frames from now.
                this.frameTick = 0;
                this.pushState(19);
                break;
            default:
            	// Every other screen, including the waiting and message screens, just returns to
            	// the previous one.
            	this.popState();
            }
        }

        // Releases are applied only here, after the press was read, so a press and release that
        // both arrive between two frames still take effect once.
        for(int i = 0; i < this.keyBufferSize; ++i) {
            if(this.keyPending[i] != 0) {
                this.keyState[i] = 0;
                this.keyPending[i] = 0;
            }
        }
    }

    /**
     * 执行确认操作 - 根据当前状态和选择的选项执行相应的操作
     */
    private void confirmAction() {
        // Dispatches on the state read at the top of paint and on the current cursor row. Each
        // case either opens text input, pushes the next screen, or queues a request and shows
        // state 86.
        switch(this.state) {
      
            /**
             * ========== 在state=10（主菜单）中按 "确认" ==========
             * cursorIndex=0: 进入服务器选择（尚无列表时先获取列表）
             * cursorIndex=1: 进入帐号密码输入界面
             * cursorIndex=2: 进入设置
             * cursorIndex=3: 进入state=200
             */
            case 10:
                switch(this.cursorIndex) {
                    case 0: {
                        // The server list goes under the fetch screen. When no list is loaded yet,
                        // state 28 shows first and pops itself into 14 once servers arrive.
                        this.pushState(14);
                        if(this.serverCount == 0) {
                            this.pushState(28);
                        }

                        break;
                    }case 1: {
                        this.pushState(12);
                        break;
                    }case 2: {
                        this.pushState(26);
                        break;
                    }case 3: {
                        this.pushState(200);
                    }
            }

                break;
                
            /**
             * ========== state=12（输入帐号密码界面）中按 "确认" ==========
             * cursorIndex=0: 输入帐号
             * cursorIndex=1: 输入密码
             * cursorIndex=2: 提交数据，进入state=86
             */
            case 12:
                switch(this.cursorIndex) {
                case 0: {
                    // 输入帐号
                    this.textInput.title = "输入帐号(4-12个字符)";
                    // The entered text comes back later through textInput.confirmed, which paint
                    // polls on this screen, and is stored by the cursor row that is still current
                    // then.
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 1: {
                    // 输入密码
                    this.textInput.title = "输入密码(4-12个字符)";
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 2: {
                    // Command 1 layout: account as a byte-tagged string, password the same way, a
                    // type int, then the int 20. load with position 0 restarts writing at the
                    // start of sendBuffer, and pos afterwards is the packet length.
                    this.packetCodec.load(this.sendBuffer, 0, 0);
                    this.packetCodec.encodeUTF(this.accountText.toString());
                    // encodeUTF leaves its output in encoded, which is then written as a
                    // length-tagged byte field.
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    this.packetCodec.encodeUTF(this.passwordText.toString());
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    // 类型值取决于已成功的次数
                    if(this.retryCount <= 1) {
                        // retryCount counts successful submissions in this session. Values 0 and 1
                        // send 204; from the third submission on, 254 is sent.
                        this.packetCodec.writeIntTag(204);
                    }else {
                        this.packetCodec.writeIntTag(254);
                    }

                    this.packetCodec.writeIntTag(20);
                    // The client takes the byte count from pos along with the shared buffer.
                    this.client.enqueue(1, this.packetCodec.pos, this.packetCodec.buffer);
                    // The reply arrives as type 1, subtype 1. It pops this wait screen and shows
                    // either the message or the new-account screen.
                    this.pushState(86);  // 等待响应界面
                }
            }

                break;
                
            /**
             * ========== state=14（选择服务器界面）中按 "确认" ==========
             * 记住所选服务器，进入登录界面并先显示连接动画
             */
            case 14:
            	// Releases the current connection before the pushed states set up the chosen
            	// server.
            	this.client.release();
                this.frameTick = 0;
                // Stored now because state 18 reads the address by this index about 20 frames
                // later.
                this.selectedServer = this.cursorIndex;  // 记住选中的服务器
                // Order matters: 16 goes under 18, so when the connect animation pops itself the
                // login form is revealed.
                this.pushState(16);  // 登录界面
                this.pushState(18);  // 连接动画界面
                break;
            /**
             * ========== state=16（登录界面）中按 "确认" ==========
             * cursorIndex=0: 输入帐号
             * cursorIndex=1: 输入密码
             * cursorIndex=2: 提交数据，进入state=86
             */
            case 16:
                switch(this.cursorIndex) {
                case 0: {
                    this.textInput.title = "输入帐号(4-12个字符)";
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 1: {
                    this.textInput.title = "输入密码(4-12个字符)";
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 2: {  // 发送登录数据包
                    this.packetCodec.load(this.sendBuffer, 0, 0);
                    // Command 2 starts with a tiny int 20 before the account and password, unlike
                    // command 1, which ends with its numbers.
                    this.packetCodec.writeTinyInt(20);
                    this.packetCodec.encodeUTF(this.accountText.toString());
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    this.packetCodec.encodeUTF(this.passwordText.toString());
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    // The reply arrives as type 2. It pops this wait and, on success, replaces the
                    // login form with the role browser.
                    this.client.enqueue(2, this.packetCodec.pos, this.packetCodec.buffer);
                    System.out.println("1111111111111111");
                    this.pushState(86);  // 等待响应界面
                }
            }

                break;
                
            /**
             * ========== state=20（选择角色界面）中按 "确认" ==========
             */
            case 20:
                switch(this.cursorIndex) {
                case 0: {
                    // Only an existing role can be entered. Its id is kept in pendingRoleId for
                    // whatever handles state 100.
                    if(this.roleSelect < this.roleCount) {
                        this.pendingRoleId = this.roles[this.roleSelect].id;  // 保存选中的角色 
                        this.pushState(100);
                    }

                    break;
                }case 1: {
                    // 创建角色
                    if(this.roleCount > 2) {
                        // All three slots are taken, so the create form is not opened.
                        break;
                    }

                    this.pushState(22);
                    break;
                }case 2: {
                    // 修改密码
                    this.newPasswordText.delete(0, this.newPasswordText.length());
                    // Both fields start empty, so stale text from an earlier attempt cannot pass
                    // the match check.
                    this.confirmPasswordText.delete(0, this.confirmPasswordText.length());
                    this.pushState(24);
                }
            }

                break;
                
            /**
             * ========== state=22（创建角色界面）中按 "确认" ==========
             */
            case 22:
                switch(this.cursorIndex) {
                case 0: {
                    // Confirm on the race or gender row acts like the right arrow but leaves the
                    // arrow sprite unpressed.
                    if(this.roleSelect < 2) {
                        this.roleSelect++;
                    } else {
                        this.roleSelect = 0;
                    }

                    break;
                }case 1: {
                    this.genderIndex = (this.genderIndex == 0 ? 1 : 0);
                    break;
                }case 2: {
                    // 输入昵称
                    this.textInput.title = "输入昵称(4-12个字符)";
                    // The nickname goes into nicknameText through paint once confirmed; its length
                    // is not checked here before sending.
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 3: {
                    // 发送创建角色请求
                    this.packetCodec.load(this.sendBuffer, 0, 0);
                    // Command 3 layout: the serverId int from the login reply, race and gender as
                    // tiny ints, then the nickname as a tagged string.
                    this.packetCodec.writeIntTag(this.serverId);
                    this.packetCodec.writeTinyInt(this.roleSelect);
                    this.packetCodec.writeTinyInt(this.genderIndex);
                    this.packetCodec.encodeUTF(this.nicknameText.toString());
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    // The reply arrives as type 3. It pops this wait and either returns to the
                    // role browser with a success message or stays on the form.
                    this.client.enqueue(3, this.packetCodec.pos, this.packetCodec.buffer);
                    this.pushState(86);  // 等待响应界面
                }
            }

                break;
                
            /**
             * ========== state=24（修改密码界面）中按 "确认" ==========
             */
            case 24:
                switch(this.cursorIndex) {
                case 0: {
                    // 输入新密码
                    this.textInput.title = "输入新密码(4-12个字符)";
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 1: {
                    // 确认新密码
                    this.textInput.title = "确认新密码(4-12个字符)";
                    this.textInput.open(4, 12);
                    this.resetKeyStates();
                    break;
                }case 2: {
                    // Both fields must be 4 to 13 characters long, since 14 or more is rejected.
                    // Example: a 3-character entry shows the length message on state 84, and back
                    // returns to the form.
                    if(this.newPasswordText.length() < 4 || this.newPasswordText.length() >= 14 || this.confirmPasswordText.length() < 4 || this.confirmPasswordText.length() >= 14) {
                        this.messageBuffer.delete(0, this.messageBuffer.length()).append("长度不符合规范");
                        this.pushState(84);
                        break;
                    }

                    // compareTo is 0 only for identical strings, so any difference, including
                    // case, is rejected.
                    if(this.newPasswordText.toString().compareTo(this.confirmPasswordText.toString()) != 0) {
                        this.messageBuffer.delete(0, this.messageBuffer.length()).append("两个密码不同");
                        this.pushState(84);
                        break;
                    }

                    // 发送修改密码请求
                    this.packetCodec.load(this.sendBuffer, 0, 0);
                    // Command 59 carries a tiny int 1 and the new password. The reply is not
                    // handled in this canvas, so state 86 stays until the back key pops it.
                    this.packetCodec.writeTinyInt(1);
                    this.packetCodec.encodeUTF(this.newPasswordText.toString());
                    this.packetCodec.writeBytesTag(this.packetCodec.encoded, this.packetCodec.encoded.length);
                    this.client.enqueue(59, this.packetCodec.pos, this.packetCodec.buffer);
                    this.pushState(86);  // 等待响应界面
                }
            }

                break;
                
            /**
             * ========== state=26（设置界面）中选择按键设置项 ==========
             */
            case 26:

                // Rows 2 to 8 open the key-capture prompt for that row. Rows 0 and 1 are changed
                // with left and right, so confirm does nothing there.
                if(this.cursorIndex >= 2) {
                    this.selectedKeyIndex = this.cursorIndex;
                    this.pushState(27);  // 等待按键界面
                    break;
                }

                break;
                
            /**
             * ========== 在state=85（新帐号提示界面）中按 "确认" ==========
             */
            case 85:
                // The stack here is base, menu, account form, 85, because the reply already popped
                // 86. Two pops return to the menu and the push leaves menu, server list.
                this.popState();
                this.popState();
                // The list is not fetched on this path, so state 14 shows whatever servers are
                // already loaded.
                this.pushState(14);  // 服务器选择界面
                break;

             /**
             * ========== 在state=88（版本过低提示界面）中确认下载 ==========
             */
            case 88: {
                try {
                    // The reply text is passed to platformRequest as the request target, then the
                    // MIDlet asks to be destroyed.
                    this.midlet.platformRequest(this.messageBuffer.toString());
                    this.midlet.notifyDestroyed();
                }catch(ConnectionNotFoundException ex) {
                    // If the platform cannot handle the request, the trace is printed and the user
                    // stays on state 88.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 当按键被按下时调用，将对应按键状态置为1，由 handleInput 处理
     * @param key 按下的键码
     */
    final void onKeyPressed(int key) {
        // Translates key codes into keyState slots: -1 to -7 map to slots 0 to 6, 42 and 35 (star
        // and pound) to slots 8 and 9, and digit keys 48 to 57 to slots 10 to 19. Slot 7 is never
        // used, and unlisted codes are ignored.
        switch(key) {
            case -7: {
                // A slot is raised only from 0. A held key already marked handled (2) does not
                // re-trigger until its release has cleared it.
                if(this.keyState[6] == 0) {
                    this.keyState[6] = 1;
                }

                break;
            }case -6: {
                if(this.keyState[5] == 0) {
                    this.keyState[5] = 1;
                }

                break;
            }case -5: {
                if(this.keyState[4] == 0) {
                    this.keyState[4] = 1;
                }

                break;
            }case -4: {
                if(this.keyState[3] == 0) {
                    this.keyState[3] = 1;
                }

                break;
            }case -3: {
                if(this.keyState[2] == 0) {
                    this.keyState[2] = 1;
                }

                break;
            }case -2: {
                if(this.keyState[1] == 0) {
                    this.keyState[1] = 1;
                }

                break;
            }case -1: {
                if(this.keyState[0] == 0) {
                    this.keyState[0] = 1;
                }

                break;
            }case 35: {
                // Pound goes to slot 9 and star to slot 8, the reverse of their code order.
                if(this.keyState[9] == 0) {
                    this.keyState[9] = 1;
                }

                break;
            }case 42: {
                if(this.keyState[8] == 0) {
                    this.keyState[8] = 1;
                }

                break;
            }case 48: {
                // Digit keys map to slot 10 plus the digit. Slots 12, 14, 15, 16 and 18 (keys 2,
                // 4, 5, 6 and 8) double as up, left, confirm, right and down in handleInput.
                if(this.keyState[10] == 0) {
                    this.keyState[10] = 1;
                }

                break;
            }case 49: {
                if(this.keyState[11] == 0) {
                    this.keyState[11] = 1;
                }

                break;
            }case 50: {
                // Keypad 2 shares the up action with slot 0.
                if(this.keyState[12] == 0) {
                    this.keyState[12] = 1;
                }

                break;
            }case 51: {
                if(this.keyState[13] == 0) {
                    this.keyState[13] = 1;
                }

                break;
            }case 52: {
                if(this.keyState[14] == 0) {
                    this.keyState[14] = 1;
                }

                break;
            }case 53: {
                if(this.keyState[15] == 0) {
                    this.keyState[15] = 1;
                }

                break;
            }case 54: {
                if(this.keyState[16] == 0) {
                    this.keyState[16] = 1;
                }

                break;
            }case 55: {
                if(this.keyState[17] == 0) {
                    this.keyState[17] = 1;
                }

                break;
            }case 56: {
                if(this.keyState[18] == 0) {
                    this.keyState[18] = 1;
                }

                break;
            }case 57: {
                if(this.keyState[19] == 0) {
                    this.keyState[19] = 1;
                }

                break;
            }
        }
    }

    /**
     * 当按键被放开时调用，标记按键待清除，由 handleInput 在处理后清除
     * @param key 放开的按键码
     */
    final void onKeyReleased(int key) {
        // Releases only mark the slot as pending. handleInput clears it after the frame's press
        // handling, so a quick tap between frames is not lost.
        switch(key) {
            case -7: {
                // Same slot mapping as onKeyPressed.
                this.keyPending[6] = 1;
                break;
            }case -6: {
                this.keyPending[5] = 1;
                break;
            }case -5: {
                this.keyPending[4] = 1;
                break;
            }case -4: {
                this.keyPending[3] = 1;
                break;
            }case -3: {
                this.keyPending[2] = 1;
                break;
            }case -2: {
                this.keyPending[1] = 1;
                break;
            }case -1: {
                this.keyPending[0] = 1;
                break;
            }case 35: {
                this.keyPending[9] = 1;
                break;
            }case 42: {
                this.keyPending[8] = 1;
                break;
            }case 48: {
                this.keyPending[10] = 1;
                break;
            }case 49: {
                this.keyPending[11] = 1;
                break;
            }case 50: {
                this.keyPending[12] = 1;
                break;
            }case 51: {
                this.keyPending[13] = 1;
                break;
            }case 52: {
                this.keyPending[14] = 1;
                break;
            }case 53: {
                this.keyPending[15] = 1;
                break;
            }case 54: {
                this.keyPending[16] = 1;
                break;
            }case 55: {
                this.keyPending[17] = 1;
                break;
            }case 56: {
                this.keyPending[18] = 1;
                break;
            }case 57: {
                this.keyPending[19] = 1;
                break;
            }
        }
    }

    /**
     * 处理服务器返回的消息
     * 解析失败时打印 "ErrorMessage=" 和消息类型
     */
    private void handleServerMessages() {
        // Scans every client slot each frame. A slot with a non-zero index holds an unhandled
        // reply, and setting the index back to 0 frees it.
        for(int i = 0; i < PacketClient.slotCount; ++i) {
            if(this.client.slots[i].index != 0) {
                // The type is the command number of the request being answered: 1 account, 2
                // login, 3 create role. Type 50 carries the version-too-old message.
                int type = this.client.slots[i].type;
                // The slot's active flag is copied into the codec's rereading flag before any
                // decoding.
                this.packetCodec.rereading = this.client.slots[i].active;

                switch(type) {
                    case 0: {
                        break;
                    }
                    case 1: {
                        // Points the codec at the reply payload, reading from offset 0 up to the
                        // slot's length.
                        this.packetCodec.load(this.client.slots[i].payload, 0, this.client.slots[i].length);
                        // Type 1 replies carry their own subtype first: 0 is the server list and 1
                        // is the result of an account submission.
                        int subType = this.packetCodec.readTinyInt();
                        switch(subType) {
                        case 0: {  // 服务器列表
                            // Server-list layout: a tiny int and a tagged byte field that are
                            // skipped, then the count, then per server a name, an address and a
                            // tiny int that is skipped.
                            this.packetCodec.readTinyInt();
                            this.packetCodec.readBytesTag();
                            // The count read here directly drives the loop below and replaces the
                            // previous list size.
                            this.serverCount = this.packetCodec.readTinyInt();
                            for(int j = 0; j < this.serverCount; j++) {
                                // readBytesTag leaves the field in strBuf, which decodeUTF turns
                                // into text copied into the reused buffer.
                                this.packetCodec.readBytesTag();
                                this.serverNames[j].delete(0, this.serverNames[j].length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                                this.packetCodec.readBytesTag();
                                this.serverAddresses[j].delete(0, this.serverAddresses[j].length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                                this.packetCodec.readTinyInt();
                            }

                            break;
                        }case 1: {  // 提交帐号的结果
                            // Flag 0 means failure. The server's text is kept in messageBuffer for
                            // either outcome.
                            int flag = this.packetCodec.readTinyInt();
                            this.packetCodec.readBytesTag();
                            this.messageBuffer.delete(0, this.messageBuffer.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                            // Removes the waiting screen, leaving the account form underneath the
                            // result screen.
                            this.popState();

                            // Failure shows the message and back returns to the form. Success
                            // increments retryCount, which changes the type value of the next
                            // submission, sets needsSave, and shows state 85.
                            if(flag == 0) {
                                // 失败，显示消息
                                this.pushState(84);
                            }else {
                                // 成功，显示新帐号提示
                                ++this.retryCount;
                                // Flags that the retry count changed.
                                this.needsSave = true;
                                this.pushState(85);
                            }}
                        }

                        // Type 1 replies of any subtype free their slot here.
                        this.client.slots[i].index = 0;
                        break;
                    }case 2: {  // 登录结果
                        // Login reply layout: a result tiny int, a message, the serverId int, and
                        // when the result is 1 a role count followed by the roles.
                        this.packetCodec.load(this.client.slots[i].payload, 0, this.client.slots[i].length);
                        int result = this.packetCodec.readTinyInt();
                        this.packetCodec.readBytesTag();
                        this.messageBuffer.delete(0, this.messageBuffer.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                        // Kept for the create-role request, which sends it back first.
                        this.serverId = this.packetCodec.readIntTag();

                        // Result 4 replaces the wait with the download prompt, using the message
                        // as its target. Result 1 opens the role browser, and any other result
                        // shows the message.
                        if(result == 4) {  // 版本过低
                            this.popState();
                            this.pushState(88);
                        }else if(result == 1) {
                            this.roleCount = this.packetCodec.readTinyInt();
                            // Capped at the three preallocated roles. Example: a count of 5 reads
                            // only 3 roles and leaves the rest of the payload unread.
                            if(this.roleCount > 3) {
                                this.roleCount = 3;
                            }
                            System.out.println(new StringBuffer("rolecount=").append(this.roleCount).toString());

                            /* ==================== 读取角色数据 ==================== */
                            for(int j = 0; j < this.roleCount; ++j) {
                                // Per-role layout: an int id, a tagged name, then level, race and
                                // gender as tiny ints, then two trailing tiny ints that are read
                                // and skipped.
                                this.roles[j].id = this.packetCodec.readIntTag();
                                this.packetCodec.readBytesTag();
                                this.roles[j].name.delete(0, this.roles[j].name.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                                this.roles[j].level = (short)this.packetCodec.readTinyInt();
                                this.roles[j].race = (byte)this.packetCodec.readTinyInt();
                                this.roles[j].gender = (byte)this.packetCodec.readTinyInt();
                                // These two reads keep the codec aligned with the next role.
                                this.packetCodec.readTinyInt();
                                this.packetCodec.readTinyInt();
                            }

                            // Pops the wait, revealing the login form, then pushes the browser on
                            // top, so back from the browser returns to the login form.
                            this.popState();
                            this.pushState(20);  // 选角色界面
                        }else {
                            // Errors replace the wait with the message; back then returns to the
                            // login form.
                            this.popState();
                            this.pushState(84);  // 消息提示
                        }

                        // Frees the slot once the login reply is consumed.
                        this.client.slots[i].index = 0;
                        break;
                    }case 3: {  // 创建角色结果
                        this.packetCodec.load(this.client.slots[i].payload, 0, this.client.slots[i].length);
                        int result = this.packetCodec.readTinyInt();
                        this.packetCodec.readBytesTag();
                        this.messageBuffer.delete(0, this.messageBuffer.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));

                        // A non-zero result carries the refreshed role list in the same per-role
                        // layout as the login reply.
                        if(result != 0) {
                            // Replaces the whole local list with the server's, including the new
                            // role.
                            this.roleCount = this.packetCodec.readTinyInt();

                            // 重新读取角色数据
                            for(int j = 0; j < this.roleCount; j++) {
                                this.roles[j].id = this.packetCodec.readIntTag();
                                this.packetCodec.readBytesTag();
                                this.roles[j].name.delete(0, this.roles[j].name.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                                this.roles[j].level = (short)this.packetCodec.readTinyInt();
                                this.roles[j].race = (byte)this.packetCodec.readTinyInt();
                                this.roles[j].gender = (byte)this.packetCodec.readTinyInt();
                                this.packetCodec.readTinyInt();
                                this.packetCodec.readTinyInt();
                            }

                            // Two pops remove the wait and the create form, so back from the
                            // success message lands on the role browser.
                            this.popState();
                            this.popState();
                            // The server's text is overwritten with a local success note.
                            this.messageBuffer.delete(0, this.messageBuffer.length()).append("创建成功");
                            this.pushState(84);  // 消息提示
                        }else {
                            // On failure only the wait is removed, so back from the message
                            // returns to the create form with its entries intact.
                            this.popState();
                            this.pushState(84);  // 消息提示
                        }

                        this.client.slots[i].index = 0;
                        break;
                    }case 50: {
                        // The payload is a single tagged message, which becomes the target of the
                        // download prompt.
                        this.packetCodec.load(this.client.slots[i].payload, 0, this.client.slots[i].length);
                        this.packetCodec.readBytesTag();
                        this.messageBuffer.delete(0, this.messageBuffer.length()).append(this.packetCodec.decodeUTF(this.packetCodec.strBuf));
                        this.popState();
                        // No break follows, so execution falls into default, which frees the slot.
                        this.pushState(88);  // 版本过低提示
                        // 继续执行 default，释放该槽位
                    }
                    default: {
                        // Frees slots of type 50 and of any type without its own case.
                        this.client.slots[i].index = 0;
                        break;
                    }
                    }

                // The codec's error flag is checked once per handled slot. The slot type is logged
                // and the flag cleared, so the next reply starts clean.
                if(this.packetCodec.error) {
                    System.out.println(new StringBuffer("ErrorMessage=").append(this.client.slots[i].type).toString());
                    // Cleared here because the codec is shared by every reply and by outgoing
                    // packets.
                    this.packetCodec.error = false;
                }
            }
        }
    }
}
