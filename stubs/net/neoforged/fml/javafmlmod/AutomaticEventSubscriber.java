// Stand-in for FML's AutomaticEventSubscriber: registers an @EventBusSubscriber class's static
// @SubscribeEvent methods, each on the bus its event belongs to.
package net.neoforged.fml.javafmlmod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers whatever class it is given, without checking the annotation's sides or mod id as FML
 * does.
 */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {}

    @SuppressWarnings("unchecked")
    public static void register(Class<?> subscriber, IEventBus modBus) {
        for (Method m : subscriber.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class)) continue;
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            bus.addListener((Class<Event>) type, event -> {
                try {
                    m.invoke(null, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
