package com.dranetor.fifa.event

import com.dranetor.fifa.DelayProfile

/** The stored lines were replaced or added to. */
class ProfileChangeEvent

/**
 * Posted when a line is tapped; carries the tapped line.
 */
class ProfileChooseStatusChangeEvent(val delayProfile: DelayProfile)

/** The chosen line's new delay. */
class PingChangeEvent(val delay: Int)

class LoginEvent(val isLogin: Boolean)
