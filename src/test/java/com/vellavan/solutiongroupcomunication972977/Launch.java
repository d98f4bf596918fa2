package com.vellavan.solutiongroupcomunication972977;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;

/**
 * The start command: launches the app through its startup chain under Robolectric, with the
 * stand-in server, and prints what the screen shows once it reaches home or waits for the user.
 * Its name has no "Test" in it, so that mvn test skips it.
 */
public class Launch extends AppHarness {

    @Test
    public void start() throws Exception {
        final AppsBuilderMain main = launch(new Intent());
        idleUntil(() -> settled(main));
        System.out.println("---- the screen ----\n" + screenText(main.getWindow().getDecorView()) + "--------------------");
        assertFalse("the app closed", main.isFinishing());
    }
}
