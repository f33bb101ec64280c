/*
 * Shows a one-field text form in place of the game canvas and checks the entry when the user
 * confirms. open builds a fresh form from title and the length bounds; OK stores the trimmed text
 * and sets confirmed only when its measured width fits, and OK or back restores the canvas and
 * sets done.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class InputScreen implements CommandListener {
    public final void commandAction(Command c, Displayable s) {
        if (s == form) {
            if (c == backCommand) {
                confirmed = false;
            } else if (c == okCommand) {
                text = textField.getString().trim();
                canvas.codec.encodeUTF(text);

                // Display width: single-byte characters count 1, multi-byte characters count 2
                int slen = 0;
                // Skips the first two bytes of the encoded form; a positive byte is one character
                // of width 1, otherwise a 0xC0 lead skips one continuation byte and any other lead
                // two. Example: "ab" plus one three-byte character gives width 4.
                for (int i = 2; i < canvas.codec.encoded.length; i++) {
                    if (canvas.codec.encoded[i] > 0) {
                        slen += 1;
                    } else {
                        i += (canvas.codec.encoded[i] & 0xE0) == 0xC0 ? 1 : 2; // 两字节或三字节的字符
                        slen += 2;
                    }
                }
                System.out.println(new StringBuffer().append(text).append(" len=").append(slen).toString());
                // Widths up to one and a half times max are accepted: with min 2 and max 8, widths
                // 2 to 12 pass.
                if (slen >= minLen && slen <= maxLen * 3 / 2) {
                    confirmed = true;
                } else {
                    confirmed = false;
                }
            } else {
                return;
            }
            close();
        }
    }
    public InputScreen(GmMidlet m, GameCanvas c) {
        confirmed = false;
        done = false;
        midlet = m;
        canvas = c;
        text = "test";
    }

    public final void open(int min, int max) {
        maxLen = max;
        minLen = min;
        confirmed = false;
        done = false;
        okCommand = new Command("确定", Command.OK, 0);
        backCommand = new Command("返回", Command.CANCEL, 1);
        form = new Form(title);
        textField = new TextField("输入:", "", max, TextField.ANY);
        form.append(textField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    private void close() {
        Display.getDisplay(midlet).setCurrent(canvas);
        done = true;
    }

    String title;
    String text;
    boolean confirmed;
    boolean done;
    private GmMidlet midlet;
    private GameCanvas canvas;
    private Form form;
    private TextField textField;
    private Command okCommand;
    private Command backCommand;
    private int maxLen;
    private int minLen;
}
