// Stand-in for the Bukkit API's org.bukkit.profile.PlayerTextures (Paper 1.21), for building and running the plug-in here.
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {

    URL getSkin();

    void setSkin(URL skinUrl);
}
