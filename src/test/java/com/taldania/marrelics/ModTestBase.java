package com.taldania.marrelics;

import com.taldania.marrelics.example.ExampleHost;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Boots the mod once through the start's loading code, and gives each test a fresh server, level
 * and player with the integrated client joined; the server stops after each test.
 */
public abstract class ModTestBase {
    protected ExampleHost.Game game;

    @BeforeAll
    static void loadMod() {
        // Runs once per test class, before any game starts; loading is not repeated for each test.
        ExampleHost.loadMod(null);
    }

    @BeforeEach
    void startGame() {
        game = ExampleHost.startGame("Tester");
    }

    @AfterEach
    void stopGame() {
        // Stopping each server keeps one test's level and client state from reaching the next
        // test.
        game.stop();
    }

    /** Runs the server and client for the given number of ticks. */
    protected void tick(int ticks) {
        for (int i = 0; i < ticks; i++) game.tick();
    }
}
