package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's drawing context: text is drawn by recording it at its position, so the
 * client can show a frame as text. Clickable widgets are numbered in the order they are drawn.
 */
public class GuiGraphics {
    public record Text(int x, int y, String text) {}

    public final List<Text> texts = new ArrayList<>();
    public final List<AbstractWidget> widgets = new ArrayList<>();

    public void drawString(Font font, Component text, int x, int y, int color) {
        drawString(font, text.getString(), x, y, color);
    }

    public void drawString(Font font, String text, int x, int y, int color) {
        if (!text.isEmpty()) texts.add(new Text(x, y, text));
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /** Fills draw no text, so they draw nothing here. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void drawWidget(AbstractWidget widget, String text) {
        widgets.add(widget);
        texts.add(new Text(widget.getX(), widget.getY(),
                "[" + widgets.size() + "] " + text + (widget.active ? "" : " (inactive)")));
    }
}
