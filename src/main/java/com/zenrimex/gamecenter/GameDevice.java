/*
 * A device with a type, id and display name that holds a growing list of game titles. toString
 * gives the name, so lists show the device by its name. getGames returns the list itself, so
 * callers who change it change the device.
 */
package com.zenrimex.gamecenter;

import java.util.ArrayList;

public final class GameDevice {
    private final int deviceType;
    private final String deviceId;
    private final String name;
    private final ArrayList<String> games;

    public GameDevice(int deviceType, String deviceId, String name) {
        this.deviceType = deviceType;
        this.deviceId = deviceId;
        this.name = name;
        this.games = new ArrayList<>();
    }

    public final ArrayList<String> getGames() {
        return this.games;
    }

    public final void addGame(String game) {
        this.games.add(game);
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
