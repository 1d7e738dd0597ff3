// Stand-in for NeoForge's PlaySoundEvent: posted on the game bus as the client plays a sound.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.Nullable;

public class PlaySoundEvent extends Event {
    @Nullable
    private final SoundInstance sound;

    public PlaySoundEvent(@Nullable SoundInstance sound) {
        this.sound = sound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }
}
