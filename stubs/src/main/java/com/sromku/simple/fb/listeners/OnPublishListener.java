/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

/**
 * Answer of SimpleFacebook.publish: the id of the published photo.
 */
public abstract class OnPublishListener extends OnActionListener<String> {
}
