package com.app.devlib.service;

/**
 * EventBus event: the room groups changed, so the room screens rebuild them.
 */
public class ResetGroupMode {
}
