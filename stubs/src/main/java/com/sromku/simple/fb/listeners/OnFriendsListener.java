/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

import java.util.List;

/**
 * Answer of SimpleFacebook.getFriends: the signed-in user's friends, each with id and name.
 */
public abstract class OnFriendsListener extends OnActionListener<List<Profile>> {
}
