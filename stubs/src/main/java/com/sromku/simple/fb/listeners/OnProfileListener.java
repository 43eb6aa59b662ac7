/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

/**
 * Answer of SimpleFacebook.getProfile: the signed-in user with the requested fields.
 */
public abstract class OnProfileListener extends OnActionListener<Profile> {
}
