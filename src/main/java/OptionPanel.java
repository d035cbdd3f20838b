import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A block of text word-wrapped to a width, drawn inside a scrolled view.
 */
public class OptionPanel {
    private Font font;
    private int color;
    private String[] lines;
    private int lineCount;

    public OptionPanel(Font font, int color, int maxLines) {
        this.font = font;
        this.color = color;
        this.lines = new String[maxLines];
    }

    /**
     * Breaks the text at spaces and line breaks so each line fits the width. A word wider than the
     * width is cut between characters. Lines past maxLines are dropped.
     */
    public void setText(String text, int width) {
        int length = text.length();
        int start = 0;
        lineCount = 0;

        while (start < length && lineCount < lines.length) {
            int end = -1;

            for (int index = start; index <= length; index++) {
                char c = index < length ? text.charAt(index) : '\n';

                if (c == ' ' || c == '\n') {
                    if (end >= 0 && font.substringWidth(text, start, index - start) > width)
                        break;

                    end = index;

                    if (c == '\n')
                        break;
                }
            }

            while (end > start + 1 && font.substringWidth(text, start, end - start) > width)
                end--;

            lines[lineCount++] = text.substring(start, end);
            start = end;

            // The space or line break that ended the line is not carried to the next one.
            if (start < length && (text.charAt(start) == ' ' || text.charAt(start) == '\n'))
                start++;
        }
    }

    /**
     * The height of the wrapped lines, at least minimum.
     */
    public int getHeight(int minimum) {
        return Math.max(lineCount * font.getHeight(), minimum);
    }

    public int getScrollStep() {
        return font.getHeight();
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Draws the lines from x + indent and top + y down, clipped to the view top .. top +
     * viewHeight; lines wholly outside the view are skipped.
     */
    public void draw(Graphics graphics, int x, int top, int width, int viewHeight, int indent, int y) {
        int lineHeight = font.getHeight();
        graphics.setClip(x, top, width, viewHeight);
        graphics.setFont(font);
        graphics.setColor(color);

        for (int index = 0; index < lineCount; index++) {
            int lineY = top + y + index * lineHeight;

            if (lineY + lineHeight > top && lineY < top + viewHeight)
                graphics.drawString(lines[index], x + indent, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
