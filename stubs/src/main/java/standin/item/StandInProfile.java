// The stand-in's PlayerProfile: an id, a name and a skin URL.
package standin.item;

import java.net.URL;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public final class StandInProfile implements PlayerProfile, PlayerTextures {

    private final UUID uniqueId;
    private final String name;
    private URL skin;

    public StandInProfile(UUID uniqueId, String name) {
        this.uniqueId = uniqueId;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return this;
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skinUrl) {
        this.skin = skinUrl;
    }
}
