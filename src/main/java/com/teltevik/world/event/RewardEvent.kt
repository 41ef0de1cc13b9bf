/*
 * Mutable holder of a reward credit amount and the credits left.
 */
package com.teltevik.world.event

class RewardEvent(var creditsReward : Int, var creditsLeft : Int)
