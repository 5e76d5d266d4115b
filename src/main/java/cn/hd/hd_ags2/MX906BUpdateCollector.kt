/*
 * Runs a three-stage firmware transfer to a GNSS receiver over BLE by reacting to each incoming
 * msg_gnss message according to impl.curState. Each stage waits for four 'C' bytes and sends block
 * 1 of its file. It then sends the next block after every single 0x06 byte until the acknowledged
 * blocks cover the file, calls stopUpdateMx, and waits for an NMEA sentence containing "FWUOK".
 * The boot, e1b and mxt files go in that order, and the third confirmation sets Idle and sends
 * Success into channelFlow. The Ref boxes are shared with whoever builds this collector, so the
 * block index, ACK count and retry jobs persist across emit calls.
 */
package cn.hd.hd_ags2

import android.util.Log

import cn.hd.hd_ags2.MX906BUpdateRepositoryImpl.Companion.SPLIT_DATA_LENGTH
import cn.hd.hd_ags2.repositories.MX906BUpdateRepository
import cn.rensator.blertk.msg.BleRtkMessage
import cn.rensator.blertk.msg.gnss.nmea.NmeaManager
import cn.rensator.blertk.msg.msg_gnss
import cn.rensator.rtklib.utils.HexUtil

import java.io.FileInputStream

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * The three streams are passed in turn to impl.sendFileData and DataRetryBlock. The three sizes
 * decide when each file's last block has been acknowledged.
 */
internal class MX906BUpdateCollector(
    private val impl: MX906BUpdateRepositoryImpl,
    private val retryStartUpdateJob: Ref.ObjectRef<Job?>,
    private val startUpdateAckCount: Ref.IntRef,
    private val dataIndex: Ref.IntRef,
    private val bootFileStream: FileInputStream,
    private val e1bFileStream: FileInputStream,
    private val mxtFileStream: FileInputStream,
    private val retrySendProgressJob: Ref.ObjectRef<Job?>,
    private val bootFileSize: Long,
    private val retrySendDataJob: Ref.ObjectRef<Job?>,
    private val e1bFileSize: Long,
    private val mxtFileSize: Long,
    private val channelFlow: ProducerScope<MX906BUpdateRepository.UpdateState>,
    private val scope: CoroutineScope,
    private val mNmeaParse: NmeaManager
) : FlowCollector<BleRtkMessage> {
    /**
     * Messages of any other type are ignored. A flow calls emit one value at a time, so each delay
     * below holds back the handling of later messages until it ends.
     */
    override suspend fun emit(value: BleRtkMessage) {
        if (value is msg_gnss) {
            Log.d("zcl","receive:${HexUtil.toHexString(value.gnssData)}")
            when(impl.curState){
                State.WaitStartAck1 ->{
                    // counted only when every received byte is 'C'
                    var length = value.gnssData?.filter { it == 'C'.code.toByte() }?.size
                    // A null payload gives null on both sides, which compares equal, and the elvis
                    // then yields 0. An empty payload also yields 0, as does a mixed payload such
                    // as 'C' followed by other bytes, so none of these count.
                    if(length == value.gnssData?.size){
                        length = value.gnssData?.size?:0
                    }else{
                        length = 0
                    }
                    if(length > 0){
                        retryStartUpdateJob.element?.cancel()
                        // Counts add up across messages, so two messages of "CC" reach the
                        // threshold of 4 just as one "CCCC" does. The pending start retry is
                        // cancelled at the first accepted batch.
                        startUpdateAckCount.element += length
                        if(startUpdateAckCount.element >= 4){
                            // Block numbering restarts at 1 for each file, and the count is
                            // cleared so the next stage starts from zero.
                            dataIndex.element = 1
                            startUpdateAckCount.element = 0
                            impl.sendFileData(bootFileStream,dataIndex.element)
                            // The state changes only after block 1 is sent, so the next 0x06 byte
                            // is handled as the ACK for block 1.
                            impl.curState = State.SendFile1
                        }
                    }
                }
                // Same counting as the first stage, but after a one-second pause this stage starts
                // the e1b file.
                State.WaitStartAck2 ->{
                    var length = value.gnssData?.filter { it == 'C'.code.toByte() }?.size
                    if(length == value.gnssData?.size){
                        length = value.gnssData?.size?:0
                    }else{
                        length = 0
                    }
                    if(length > 0){
                        retryStartUpdateJob.element?.cancel()
                        startUpdateAckCount.element += length
                        if(startUpdateAckCount.element >= 4){
                            delay(1000)
                            dataIndex.element = 1
                            startUpdateAckCount.element = 0
                            impl.sendFileData(e1bFileStream,dataIndex.element)
                            impl.curState = State.SendFile2
                        }
                    }
                }
                // Third stage, the same as the second except that it starts the mxt file.
                State.WaitStartAck3 ->{
                    var length = value.gnssData?.filter { it == 'C'.code.toByte() }?.size
                    if(length == value.gnssData?.size){
                        length = value.gnssData?.size?:0
                    }else{
                        length = 0
                    }
                    if(length > 0){
                        retryStartUpdateJob.element?.cancel()
                        startUpdateAckCount.element += length
                        if(startUpdateAckCount.element >= 4){
                            delay(1000)
                            dataIndex.element = 1
                            startUpdateAckCount.element = 0
                            impl.sendFileData(mxtFileStream,dataIndex.element)
                            impl.curState = State.SendFile3
                        }
                    }
                }
                State.SendFile1 ->{
                    // Any gnss message, not only an ACK, cancels the pending progress job.
                    retrySendProgressJob.element?.cancel()
                    // single ACK byte (0x06)
                    if(value.gnssData?.size == 1 && value.gnssData?.firstOrNull() == 6.toByte()){
                        // Blocks continue until the acknowledged block reaches the end of the
                        // file. For 300 bytes, the ACKs at dataIndex 1 and 2 continue, and the ACK
                        // at 3 (3*128 = 384 >= 300) stops the transfer with EOT.
                        if(dataIndex.element*SPLIT_DATA_LENGTH >= bootFileSize){
                            // The state is set before stopUpdateMx, so later payloads go to the
                            // NMEA check instead of being read as ACKs.
                            impl.curState = State.WaitSop1
                            impl.stopUpdateMx()
                        }else{
                            val curReceiveCount = Ref.LongRef().also {
                                // This is the bytes covered up to the acknowledged block, e.g.
                                // 3*128 = 384. It is handed to the progress block together with the
                                // file size.
                                it.element = (dataIndex.element*SPLIT_DATA_LENGTH).toLong()
                            }
                            // In this branch dataIndex*SPLIT_DATA_LENGTH is below the file size,
                            // so the count handed over is always smaller than bootFileSize.
                            retrySendProgressJob.element = scope.invokeWithRetry(
                                channelFlow,
                                ProgressRetryBlock(
                                    channelFlow,
                                    curReceiveCount,
                                    bootFileSize
                                )
                            )
                            // The index is raised before the data job starts, and the job shares
                            // dataIndex, so it works on the next block.
                            dataIndex.element++
                            retrySendDataJob.element?.cancel()
                            // Keeping the new job in the shared box lets the next ACK, or the
                            // later FWUOK match, cancel it.
                            retrySendDataJob.element = scope.invokeWithRetry(channelFlow,
                                DataRetryBlock(
                                    impl,
                                    bootFileStream,
                                    dataIndex,
                                )
                            )
                        }
                    }
                }
                // Same ACK handling as SendFile1, applied to the e1b stream and e1bFileSize.
                State.SendFile2 ->{
                    retrySendProgressJob.element?.cancel()
                    if(value.gnssData?.size == 1 && value.gnssData?.firstOrNull() == 6.toByte()){
                        // Once the acknowledged blocks cover e1bFileSize, the transfer ends and
                        // the collector waits in WaitSop2.
                        if(dataIndex.element*SPLIT_DATA_LENGTH >= e1bFileSize){
                            impl.curState = State.WaitSop2
                            impl.stopUpdateMx()
                        }else{
                            val curReceiveCount = Ref.LongRef().also {
                                it.element = (dataIndex.element*SPLIT_DATA_LENGTH).toLong()
                            }
                            retrySendProgressJob.element = scope.invokeWithRetry(channelFlow,
                                ProgressRetryBlock(
                                    channelFlow,
                                    curReceiveCount,
                                    e1bFileSize
                                )
                            )
                            // Raised before DataRetryBlock starts, as in SendFile1, because the
                            // job reads the shared index.
                            dataIndex.element++
                            retrySendDataJob.element?.cancel()
                            retrySendDataJob.element = scope.invokeWithRetry(channelFlow,
                                DataRetryBlock(
                                    impl,
                                    e1bFileStream,
                                    dataIndex,
                                )
                            )
                        }
                    }
                }
                // Same as SendFile1 for the mxt stream. Reaching the end leads to WaitSop3, the
                // last stage.
                State.SendFile3 ->{
                    retrySendProgressJob.element?.cancel()
                    if(value.gnssData?.size == 1 && value.gnssData?.firstOrNull() == 6.toByte()){
                        if(dataIndex.element*SPLIT_DATA_LENGTH >= mxtFileSize){
                            impl.curState = State.WaitSop3
                            impl.stopUpdateMx()
                        }else{
                            val curReceiveCount = Ref.LongRef().also {
                                it.element = (dataIndex.element*SPLIT_DATA_LENGTH).toLong()
                            }
                            retrySendProgressJob.element = scope.invokeWithRetry(channelFlow,ProgressRetryBlock(
                                channelFlow,
                                curReceiveCount,
                                mxtFileSize
                            ))
                            dataIndex.element++
                            retrySendDataJob.element?.cancel()
                            retrySendDataJob.element = scope.invokeWithRetry(
                                channelFlow,
                                DataRetryBlock(
                                    impl,
                                    mxtFileStream,
                                    dataIndex
                                )
                            )
                        }
                    }
                }
                // Payload bytes are fed one at a time to mNmeaParse, and any sentence it returns
                // is checked for the confirmation text.
                State.WaitSop1 ->{
                    // isFirstMatch keeps a second matching sentence in the same payload from
                    // restarting the update. Later payloads are already handled under
                    // WaitStartAck2.
                    var isFirstMatch = true
                    value.gnssData?.forEachIndexed { index, b ->
                        val nmea = mNmeaParse.parseByte(b)
                        // This stage needs the full text "FWUOK,*6C", while the two later stages
                        // accept any sentence containing "FWUOK".
                        if(nmea?.contains("FWUOK,*6C") == true){
                            if(isFirstMatch){
                                retrySendDataJob.element?.cancel()
                                // The ten-second wait comes before startUpdate. forEachIndexed is
                                // inline, so delay can suspend inside its lambda.
                                delay(10*1000)
                                impl.startUpdate()
                                impl.curState = State.WaitStartAck2
                                // Clearing the count drops any leftover from the previous stage
                                // before new 'C' bytes are counted.
                                startUpdateAckCount.element = 0
                                isFirstMatch = false
                            }
                        }
                    }
                }
                // Same as WaitSop1, but it moves on to the mxt stage through WaitStartAck3.
                State.WaitSop2 ->{
                    var isFirstMatch = true
                    value.gnssData?.forEachIndexed { index, b ->
                        val nmea = mNmeaParse.parseByte(b)
                        if(nmea?.contains("FWUOK") == true){
                            if(isFirstMatch){
                                retrySendDataJob.element?.cancel()
                                delay(10*1000)
                                impl.startUpdate()
                                impl.curState = State.WaitStartAck3
                                startUpdateAckCount.element = 0
                                isFirstMatch = false
                            }
                        }
                    }
                }
                // In the last stage a confirmation ends the whole update with no further start
                // request.
                State.WaitSop3 ->{
                    value.gnssData?.forEachIndexed { index, b ->
                        val nmea = mNmeaParse.parseByte(b)
                        if(nmea?.contains("FWUOK") == true){
                            retrySendDataJob.element?.cancel()
                            impl.curState = State.Idle
                            // trySend does not suspend, so Success is offered to channelFlow
                            // without waiting.
                            channelFlow.trySend(MX906BUpdateRepository.UpdateState.Success)
                        }
                    }
                }
                else ->{}
            }
        }
    }
}
