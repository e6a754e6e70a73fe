package net.minecraft.client.gui.components;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's cycling button: shows "caption: value", a press moves to the next value.
 */
public class CycleButton<T> extends AbstractWidget {
    private final List<T> values;
    private final Function<T, Component> valueText;
    private int index;

    private CycleButton(int x, int y, Component caption, List<T> values, int index, Function<T, Component> valueText) {
        super(x, y, caption);
        this.values = values;
        this.index = index;
        this.valueText = valueText;
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    public T getValue() {
        return values.get(index);
    }

    @Override
    public void onPress() {
        index = (index + 1) % values.size();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawWidget(this, message.getString() + ": " + valueText.apply(getValue()).getString());
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initialValue;

        private Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        /**
         * Width and height are ignored in this stub, unlike the game, whose cycle button takes the
         * size given here.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component caption) {
            return new CycleButton<>(x, y, caption, values, Math.max(0, values.indexOf(initialValue)), valueText);
        }
    }
}
