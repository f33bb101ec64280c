/*
 * Holds the game's screen and main loop. The constructor restores settings and progress from the
 * "record" store, or writes first-run defaults, then builds the image layers, network client,
 * world and login screen, links them and starts a loop thread. All drawing goes through drawFrame,
 * and a flag lets only one thread run it at a time; run() draws from its own thread until it sees
 * paint() being called, then leaves drawing to paint(). phase chooses what is drawn and which
 * object gets key and touch input: 1024 sets resource numbers once, 5 is the login screen, 10 the
 * game world.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布（J2ME Canvas 子类）。
 * 处理游戏启动、存档加载、输入分发和渲染。
 * 生命周期: 构造函数初始化所有子系统 → run() 游戏循环 → paint() 双缓冲绘制。
 * 整合 ImageCache、PacketClient、DataCodec、AnimaPlayer 等子系统。
 */
final public class GameCanvas extends Canvas implements Runnable
{

    private GmMidlet midlet;//主类实例
	private Thread thread;//线程

    DataCodec codec;//编解码器
	private AnimaPlayer painter;//动画播放器
    private ImageCache screen; private LoginCanvas login;//登录画布
    private World world; private PacketClient client;//网络客户端
    private InputScreen menu; private SaveStore records;
    /**
     * phase selects the screen: 0 to 3 are intro steps, 5 login, 10 world, 1024 one-time setup;
     * phaseTicks counts frames within phase 0.
     */
    private short phase; private short phaseTicks; private short width;//屏幕宽
    private short height;//屏幕高
    private short offsetX;//X偏移
    private short offsetY;//y偏移
    /**
     * paint() bumps paintCount on every call and run() compares it with lastPaint to tell whether
     * the system is delivering paint calls.
     */
    private byte paintCount;//绘画记数
    private byte lastPaint;//上次绘画
    /**
     * 0 means run() calls drawFrame itself; 1 means paint() calls it with the real Graphics.
     */
    private byte renderMode=1;// 渲染模式 0=间接，1=直接
    private boolean canDraw;//能否绘画
    private boolean paintPending;//绘画等待
    /**
     * Device key codes bound to the seven logical keys; slot i stands for logical code -(i+1).
     */
    private int[] keys;//按键

    public GameCanvas(GmMidlet gm)
    {
        keys = new int[7];
        setFullScreenMode(true);//全屏模式
        width = (short) getWidth();//屏幕宽
        height = (short) getHeight();//屏幕高
        // A 176-wide screen shorter than 208 is treated as 208 high, so layouts sized for that
        // height still fit.
        if(width == 176 && height < 208)
        {
            height = 208;
        }
        // Centres the screen inside a 240x320 layout, e.g. 176x208 gives offsets 32 and 56.
        offsetX = (short)((240 - width) / 2);//X偏移
        offsetY = (short)((320 - height) / 2);//y偏移
        client = new PacketClient();//网络客户端
        screen = new ImageCache(width, height);
        codec = new DataCodec();//编解码器
        world = new World(width, height, codec);

        login = new LoginCanvas(screen);//登录画布
        records = new SaveStore();
        records.load("record");//加载 record
        // Slot 0 is zero only when no save has been written, so it marks the first run; setting it
        // to 1 makes later starts take the load branch.
        if(records.values[0] == 0)
        {
            // 初始化游戏存档
            records.values[0] = 1;//第一个[0]=1
            login.accountText.delete(0, login.accountText.length());//帐号
            login.passwordText.delete(0, login.passwordText.length());//密码
            client.pollDelay = 1500;//轮询延时
            client.received = 0;//已接收
            client.sent = 0;//已发送
            world.baseX = 0;//基准x
            world.baseY = 0;//基准y
            world.hero.level = 0;
            client.mode = 0;//方式
            world.stage = 0;
            world.tileSize = 16;
            world.flags = 0;//旗
            world.turn = 1;//轮次
            world.step = 1;//步数
            screen.state = 0;
            for(int i = 0; i < 7; i++)
            {
                keys[i] = 0;
            }
            // Both flags make the first drawFrame calls write these defaults back to the store.
            login.needsSave = true;//需要储存
            world.needsSave = true;//需要储存
            login.retryCount = 0;
        } else
        {
            // 加载已有游戏存档
            for(int i = 0; i < 20; i++)
            {
                // Save layout: values 10-29 hold the account, 30-49 the password, 50-62 client,
                // world and layer settings, 63-69 the seven key codes, 70 the retry count; each
                // value is narrowed back to its field's type.
                codec.strBuf[i] = (byte)records.values[i + 10];//编码缓冲
            }
            login.accountText.delete(0, login.accountText.length()).append(codec.decodeUTF(codec.strBuf));
            for(int i = 0; i < 20; i++)
            {
                codec.strBuf[i] = (byte)records.values[i + 30];//编码缓冲
            }
            login.passwordText.delete(0, login.passwordText.length()).append(codec.decodeUTF(codec.strBuf));
            client.pollDelay = (short)records.values[50];//轮询延迟
            world.baseX = (byte)records.values[51];//基准x
            world.baseY = (byte)records.values[52];//基准y
            client.received = records.values[53];//已接收
            client.sent = records.values[54];//已发送
            client.mode = (byte)records.values[55];//模式
            world.hero.level = (byte)records.values[56];//角色等级
            world.stage = (byte)records.values[57];
            world.tileSize = (byte)records.values[58];
            world.flags = (byte)records.values[59];//旗帜
            world.turn = (byte)records.values[60];//回合
            world.step = (byte)records.values[61];//步
            // A stored zero would give a zero tile size, so it falls back to the same 16 used on
            // first run.
            if(world.tileSize == 0)
            {
                world.tileSize = 16;
            }
            screen.state = (byte)records.values[62];
            for(int i = 0; i < 7; i++)
            {
                keys[i] = records.values[i + 63];//按键
            }
            login.retryCount = records.values[70];
        }
        // 未设置的按键使用默认键值
        if(keys[0] == 0)
        {
            // A slot left at zero gets its own logical code, so by default key i maps to -(i+1)
            // and remapping changes nothing.
            keys[0] = -1;
        }
        if(keys[1] == 0)
        {
            keys[1] = -2;
        }
        if(keys[2] == 0)
        {
            keys[2] = -3;
        }
        if(keys[3] == 0)
        {
            keys[3] = -4;
        }
        if(keys[4] == 0)
        {
            keys[4] = -5;
        }
        if(keys[5] == 0)
        {
            keys[5] = -6;
        }
        if(keys[6] == 0)
        {
            keys[6] = -7;
        }
        for(int i = 0; i < 7; i++)
        {
            // The login screen edits its own copy of the bindings; drawFrame copies them back into
            // keys when it saves.
            login.keyCodes[i] = keys[i];//按键设置
        }

        login.doubleBuffer = screen.state;
        // Starting at 1024 makes the first frame assign all resource numbers before the login
        // screen is drawn.
        phase = 1024;
        phaseTicks = 0;
        paintCount = 0;
        lastPaint = 0;
        // canDraw open and paintPending set, so whichever of run() and paint() comes first may
        // draw.
        canDraw = true;
        paintPending = true;
        painter = new AnimaPlayer(codec);
        menu = new InputScreen(gm, this);
        screen.createImage(screen.clipWidth, screen.clipHeight, 0);//0主绘图表面
        screen.selectLayer0(0);//选择层
        // Layer 1 is the off-screen frame used only when screen.state is 1; drawFrame then draws
        // into it and paint() copies it out.
        if(screen.state == 1)
        {
            screen.createImage(screen.clipWidth, screen.clipHeight, 1);
            screen.selectLayer1(1);
        }
        screen.createImage(130, 130, 2);
       screen.selectLayer2(2);
        // The client is started, given the server from the "Game-First-Server" setting on port
        // 7500 and the proxy setting, then halted.
        client.start();//线程
        client.setServer(gm.setting("Game-First-Server", "203.0.113.1"), (short)7500);
        client.proxyUrl = gm.setting("Game-Wap-Proxy", client.proxyUrl);
        client.halt();
        world.client = client;
        world.input = menu;//主输入
        midlet = gm;//主 管理器
        world.midlet = midlet;//主类
        login.client = client;//登录画布 客户端
        login.packetCodec = codec;//包编解码器
        login.textInput = menu;//登录画布输入
        login.midlet = midlet;//主类
        painter.clipWidth = width;//绘图器剪切宽
        painter.clipHeight = height;//绘图器剪切高度
        world.renderer.screenWidth = width;
        world.renderer.screenHeight = height;
        screen.width = width;
        screen.height = height;
        login.screenWidth = width;
        login.screenHeight = height;
        login.offsetX = offsetX;
        login.offsetY = offsetY;

        // The loop thread starts last because drawFrame reads every field set above.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Draws one frame for the current phase and advances the phase machine; every path that leaves
     * after taking the flag reopens canDraw, otherwise drawing would stop for good.
     */
    private void drawFrame(Graphics g)
    {
        synchronized(this) // 绘画线程与循环线程只让一个画这一帧
        {
            if(!canDraw)
                return;
            // Taking the flag inside the lock and drawing outside it keeps the lock short; a
            // thread that finds the flag taken skips this frame.
            canDraw = false;
        }
        {
            // With the off-screen layer the frame goes to layer1; otherwise straight to the
            // Graphics handed in.
            if(screen.state == 1)
            {
                screen.setScreen(screen.layer1);
            } else
            {
                screen.setScreen(g);
            }
            switch(phase)
            {
            // Splash: the centred icon shows for 50 frames, about 2 seconds at the 40 ms loop,
            // then the login screen.
            case 0:
                screen.fillScreen(0xffffff);
                painter.drawFrame(screen, width / 2, height / 2, world.renderer.iconBase + 13, 0);
                phaseTicks++;
                if(phaseTicks >= 50)
                {
                    phase = 5;//登录画布
                }
                break;

            // Phases 1 to 3 each last one frame and lead on to the login screen.
            case 1:
                phase = 2;
                break;

            case 2:
                phase = 3;
                break;

            case 3:
                phase = 5;
                break;

            case 5:
                login.paint(screen);
                // Writes the login-side settings and key bindings only when the login screen flags
                // a change, not every frame.
                if(login.needsSave)
                {
                    login.needsSave = false;
                    records.values[50] = client.pollDelay;
                    records.values[53] = client.received;
                    records.values[54] = client.sent;
                    records.values[55] = client.mode;
                    records.values[62] = login.doubleBuffer;
                    for(int i = 0; i < 7; i++)
                    {
                        keys[i] = login.keyCodes[i];// 按键设置
                        records.values[i + 63] = keys[i];
                    }

                    records.values[70] = login.retryCount;
                    records.save("record");
                }
                switch(login.state)
                {
                // Login state 100 means login is done: some image slots are released, the role id
                // handed to the world and the phase switched to the world.
                case 100:
                    screen.release(69);
                    screen.states[64] = 0;
                    screen.release(72);
                    screen.states[67] = 0;
                    screen.release(11);
                    screen.states[6] = 0;
                    screen.release(10);
                    screen.states[5] = 0;
                    world.roleId = login.pendingRoleId;
                    phase = 10;//游戏世界
                    // Account and password are re-encoded from the text fields into slots 10 and
                    // 30 each time login completes.
                    codec.encodeUTF(login.accountText.toString());//编码
                    for(int i = 0; i < codec.encoded.length; i++)
                    {
                        records.values[i + 10] = codec.encoded[i];
                    }

                    codec.encodeUTF(login.passwordText.toString());
                    for(int i = 0; i < codec.encoded.length; i++)
                    {
                        records.values[i + 30] = codec.encoded[i];
                    }

                    records.save("record");
                    // login becomes null here, so any later code that reads it has to be reached
                    // only while phase is 5.
                    login = null;
                    System.gc();
                    screen.update();
                    painter.releaseExpired();
                    // This early return skips the shared tail, so it flushes and reopens the flag
                    // itself.
                    canDraw = true;
                    return;

               // Login state 200 ends the application.
               case 200:
                    midlet.notifyDestroyed();
                    screen.update();
                    painter.releaseExpired();
                    canDraw = true;
                    return;
                }
                break;

                // Any phase not listed draws nothing but still reaches the flush below.
                default:
                break;

            case 10:
                world.render(screen);
                // World state 512 forces a save before the application is destroyed below, so
                // progress is written first.
                if(world.needsSave || world.state == 512)
                {
                    world.needsSave = false;
                    records.values[50] = client.pollDelay;
                    records.values[51] = world.baseX;
                    records.values[52] = world.baseY;
                    records.values[53] = client.received;
                    records.values[54] = client.sent;
                    records.values[56] = world.hero.level;
                    records.values[57] = world.stage;
                    records.values[58] = world.tileSize;
                    records.values[59] = world.flags;
                    records.values[60] = world.turn;
                    records.values[61] = world.step;
                    records.save("record");
                }
                if(world.state == 512)
                {
                    midlet.notifyDestroyed();
                }
                break;
            // Resource numbers are spaced 100 apart; everything here must be set before the login
            // or world code draws with them.
            case 1024:         //设置各模块的图像资源编号
                screen.fillScreen(0xffffff);//灌满屏
                phase = 5;//登录画布
                world.renderer.tabIcons[0] = 0;
                world.renderer.tabIcons[1] = 100;
                world.renderer.tabIcons[2] = 200;
                world.renderer.tabIcons[3] = 300;
                world.renderer.tabIcons[4] = 400;
                world.renderer.tabIcons[5] = 500;
                world.renderer.panelX = 600;
                world.renderer.panelY = 700;
                world.particles.spawnBase[0] = 800;
                world.particles.spawnBase[1] = 900;
                world.particles.spawnOffset = 1000;
                world.npcBase[0] = 1000;
                world.mapActBase[0] = 1100;
                login.spriteSet.iconBase = 1200;
                login.spriteSet.secondaryBase = 1300;
                login.spriteSet.panelBase = world.renderer.panelX;
                // Item icons 1 to 26 start at 1400 and step by 100, e.g. slot 1 gives 1400 and
                // slot 26 gives 3900, leaving 4400 upward free.
                for(int i = 1; i < 27; i++)
                {
                    world.renderer.itemIcons[i] = (short)(1400 + i * 100 - 100);
                }

                world.ui2Base = 4400;
                world.digitBase = 4500;
                world.renderer.itemIcons[80] = 4600;
                world.uiBase = login.spriteSet.iconBase;
                world.painter = painter;
                login.painter = painter;
                world.renderer.iconBase = login.spriteSet.iconBase;
                world.renderer.digitBase = world.digitBase;
                world.renderer.sprites = painter;
                world.particles.anim = painter;
                // The world holds 16 actors, each drawing through the shared renderer and
                // animation player.
                for(int i = 0; i < 16; i++)
                {
                    world.actors[i].costume = world.renderer;
                    world.actors[i].animation = world.painter;
                }
                phaseTicks = 0;
                break;
            }
            // Shared tail: push the frame out, drop expired animation data and reopen drawing for
            // the other thread.
            screen.update();//刷新一下
            painter.releaseExpired();
            canDraw = true;
        }
    }
//画画
    protected final void paint(Graphics g)
    {
        // paintPending blocks nested or repeated calls until this one finishes; the counter still
        // counts them so run() sees paint activity.
        paintCount++;
        if(!paintPending)
        {
            return;
        }
        paintPending = false;
        if(renderMode == 1)//模式1//直接
        {
            drawFrame(g);
        }
        int i = 0;
        // Waits up to about 30 ms for a frame the loop thread is drawing; on timeout it gives up
        // without copying and re-arms paintPending.
        while(!canDraw)
        {
            try
            {
                Thread.sleep(1L);
                if(++i >= 30)
                {
                    paintPending = true;
                    return;
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        if(screen.state == 1)
        {
            // In buffered mode the finished off-screen frame is copied to the display here.
            g.drawImage(screen.layer1Image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if(phase == 10)//游戏世界
        {
            // The world gauge fills per paint until it reaches 600, faster with more rules, e.g.
            // 45 rules add 3 per call.
            if(world.gauge < 600)
            {
                world.gauge += world.ruleSet.ruleCount / 20 + 1;//规则条目
            }
        }
        paintPending = true;
    }
//线程
    public final void run()
    {
        // The outer loop restarts the inner one after a mode switch or an interrupted sleep, so
        // the thread never ends.
        do
        {
            try
            {
                while(true)
                {
                    // Indirect mode: the loop thread draws itself and repaint() only requests a
                    // display update.
                    if(renderMode == 0) //间接
                    {
                        drawFrame(null);
                    }
                    repaint();
                    Thread.sleep(40L);//时长
                    // If paint() ran during the sleep, drawing moves into paint(); if no paint
                    // call arrives within a 40 ms period, the next pass switches back to 0.
                    if(lastPaint != paintCount)
                    {
                        lastPaint = paintCount;
                        renderMode = 1;//直接
                        break;
                    }
                    renderMode = 0;
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
                System.out.println("Run Error!");
            }
        } while(true);
    }
//按键
    public final void keyPressed(int keyCode)
    {
        // Login state 27 is waiting for a key to bind: the raw code is stored for slot
        // selectedKeyIndex - 2, not remapped, and the save flag makes drawFrame copy it into keys.
        if(phase == 5 && login.state == 27)//登录画布 状态
        {
            login.keyCodes[login.selectedKeyIndex - 2] = keyCode;//按键设置
            login.popState();
            login.needsSave = true;
            return;
        } else
        {
                // Maps a bound device code to its logical code; the first matching slot wins if
                // two slots share a code, and codes bound to nothing pass through unchanged, e.g.
                // keys[2] = 53 turns 53 into -3.
                if(keyCode == keys[0]) //id1
                {
                    keyCode = -1;
                } else
                if(keyCode == keys[1]) //  id2
                {
                    keyCode = -2;
                } else
                if(keyCode == keys[2]) // id3
                {
                    keyCode = -3;
                } else
                if(keyCode == keys[3]) // id4
                {
                    keyCode = -4;
                } else
                if(keyCode == keys[4]) // id5
                {
                    keyCode = -5;
                } else
                if(keyCode == keys[5]) // id6
                {
                    keyCode = -6;
                } else
                if(keyCode == keys[6]) //id7
                {
                    keyCode = -7;
                }
            switch(phase) {
                case 0:
                case 1:
                case 2:
                    // In phases 0 to 2 any key skips ahead one phase.
                    phase++;
                    phaseTicks = 0;
                    return;

                case 5:
                    login.onKeyPressed(keyCode);
                    return;
                case 10:
                    world.onKeyPressed(keyCode);
                    break;
                default:
                    break;
            }

            return;
        }
    }

    /**
     * Uses the same mapping as keyPressed so each release matches its press; there is no rebinding
     * case here.
     */
    public final void keyReleased(int keyCode)
    {
            if(keyCode == keys[0]) //id1
            {
                keyCode = -1;
            } else
            if(keyCode == keys[1]) //id2
            { keyCode = -2;
            } else
            if(keyCode == keys[2]) //id3
            { keyCode = -3;
            } else
            if(keyCode == keys[3]) //id4
            { keyCode = -4;
            } else
            if(keyCode == keys[4]) //id5
            { keyCode = -5;
            } else
            if(keyCode == keys[5]) //id6
            { keyCode = -6;
            } else
            if(keyCode == keys[6]) //id7
            { keyCode = -7;
            }
        switch(phase)
        {
        case 5:
            login.onKeyReleased(keyCode);
            return;
        case 10:
            world.onKeyReleased(keyCode);
            break;
        }
    }

    public final void pointerDragged(int x, int y)
    {
    }

    /**
     * touchState 1 marks a press and pointerReleased sets 2; the receiving screen reads the stored
     * coordinates.
     */
    public final void pointerPressed(int x, int y)
    {
        switch(phase)
        {
        case 5:
            login.touchX = (short)x;
            login.touchY = (short)y;
            login.touchState = 1;
            world.baseY = 1;//基准y
            return;
        case 10:
            world.touchX = (short)x;
            world.touchY = (short)y;
            world.touchState = 1;
            break;
        }
    }

    /**
     * Only phases 5 and 10 take touch input; in other phases the touch is dropped.
     */
    public final void pointerReleased(int x, int y)
    {
        switch(phase)
        {
        case 5:
            login.touchX = (short)x;
            login.touchY = (short)y;
            login.touchState = 2;
            return;
        case 10:
            world.touchX = (short)x;
            world.touchY = (short)y;
            world.touchState = 2;
            break;
        }
    }
}
