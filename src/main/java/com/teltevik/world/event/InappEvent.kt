/*
 * Mutable holder of an in-app credit amount and the credits left.
 */
package com.teltevik.world.event

class InappEvent(var creditsInapp : Int, var creditsLeft : Int)
