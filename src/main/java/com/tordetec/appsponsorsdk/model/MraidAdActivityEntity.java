package com.tordetec.appsponsorsdk.model;

/**
 * What an MRAID ad activity is started with; it adds nothing to the base.
 */
public class MraidAdActivityEntity extends AdActivityEntity {
}
