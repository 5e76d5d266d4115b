/*
 * Idle, then three stages that each wait for a start ack, send a file and wait for SOP.
 */
package cn.hd.hd_ags2

enum class State {
    Idle,
    WaitStartAck1,
    SendFile1,
    WaitSop1,
    WaitStartAck2,
    SendFile2,
    WaitSop2,
    WaitStartAck3,
    SendFile3,
    WaitSop3,
}
