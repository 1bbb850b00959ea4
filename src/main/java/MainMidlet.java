/*
 * Boots the game: the constructor stores itself, the display and one MainCanvas in static fields
 * and shows the canvas; startApp then runs the canvas on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static MainMidlet instance = null;
    public static Display display = null;
    public boolean started = true;
    public static MainCanvas canvas = null; //这里把主canvas初始化到一个静态变量


    public MainMidlet() {

        instance = this;

        display = Display.getDisplay(this); //建立显示类实例

        canvas = new MainCanvas(1); //new 主canvas
        // 注意，生成主Canvas canvas，参数传入1，Canvas运行入口即从MainCanvas.run()开始
        // 此时该MainCanvas.run()方法对执行线程来说相当于 main。

        display.setCurrent(canvas); //开始将显示权交给主canvas
    }

    protected void startApp() {
        // The platform can call startApp again after pauseApp; clearing started keeps the canvas
        // thread from being launched twice.
        if (started) {
            started = false;
            new Thread(canvas).start(); //开始运行主Canvas
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {

    }

}
