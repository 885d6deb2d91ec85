/*
 * Called after the user taps a line in ProfileAdapter.
 */
package com.dranetor.fifa.intefaces

interface OnChangeLineListener {
    fun onChangeLine()
}
