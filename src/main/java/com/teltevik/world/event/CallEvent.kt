/*
 * Mutable holder of credit counts before a call, used, and left.
 */
package com.teltevik.world.event

class CallEvent(var creditsBefore : Int, var creditsUsed : Int, var creditsLeft : Int)
