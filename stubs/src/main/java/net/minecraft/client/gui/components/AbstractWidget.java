package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's widget: a clickable, inactive when active is false.
 */
public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final Component message;
    public boolean active = true;

    protected AbstractWidget(int x, int y, Component message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawWidget(this, message.getString());
    }

    /** A click on the widget; the client calls it only while the widget is active. */
    public abstract void onPress();
}
