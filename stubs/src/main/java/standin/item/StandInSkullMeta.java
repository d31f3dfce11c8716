// The stand-in's SkullMeta: a player head's owner or textured profile.
package standin.item;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class StandInSkullMeta extends StandInItemMeta implements SkullMeta {

    private OfflinePlayer owner;
    private PlayerProfile profile;

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        this.profile = null;
        return true;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        this.profile = profile;
        this.owner = null;
    }

    @Override
    public StandInSkullMeta clone() {
        return (StandInSkullMeta) super.clone();
    }
}
