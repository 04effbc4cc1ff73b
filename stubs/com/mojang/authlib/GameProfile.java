// Stand-in for Mojang authlib 4 (not served here): only the members this mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: id and name. */
public class GameProfile {
    private final UUID id;
    private final String name;

    // host: made for the host's player.
    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    // host: the account's id (the player's UUID).
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
