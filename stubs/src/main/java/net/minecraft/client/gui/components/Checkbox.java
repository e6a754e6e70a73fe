package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's checkbox: a press toggles it.
 */
public class Checkbox extends AbstractWidget {
    private boolean selected;

    private Checkbox(int x, int y, Component message, boolean selected) {
        super(x, y, message);
        this.selected = selected;
    }

    /**
     * The font is ignored in this stub, while the game's builder uses it to size the box with its
     * label.
     */
    public static Builder builder(Component message, Font font) {
        return new Builder(message);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawWidget(this, (selected ? "[x] " : "[ ] ") + message.getString());
    }

    public static class Builder {
        private final Component message;
        private boolean selected;
        private int x;
        private int y;

        private Builder(Component message) {
            this.message = message;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, message, selected);
        }
    }
}
