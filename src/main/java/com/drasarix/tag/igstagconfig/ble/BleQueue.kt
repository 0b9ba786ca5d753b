/*
 * Serializes GATT reads and writes so that only one operation is outstanding at a time on the
 * wrapped BluetoothGatt. Callers enqueue work through writeDescriptor, readCharacteristic or
 * either writeCharacteristic. The head of the queue is the operation in flight, and work starts
 * when the queue goes from empty to one entry. The matching on-methods must be called from the
 * app's GATT callback as each operation completes; they drop the head and start the next one.
 * Status values are not inspected, so a failed operation advances the queue just like a successful
 * one.
 */
package com.drasarix.tag.igstagconfig.ble

import android.annotation.TargetApi
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.util.Log

import java.util.LinkedList

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleQueue(private val mBluetoothGatt: BluetoothGatt?) {
    /**
     * The head is the running operation and stays in the list until its completion callback
     * removes it.
     */
    private val bleQueue = LinkedList<Action>()
    private val TAG = BleQueue::class.java.simpleName

    fun writeDescriptor(descriptor: BluetoothGattDescriptor) {
        addAction(ActionType.writeDescriptor, descriptor)
    }

    /**
     * Assumes the finished operation is the head; calling this on an empty queue makes remove
     * throw NoSuchElementException.
     */
    fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        bleQueue.remove()
        nextAction()
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic) {
        addAction(ActionType.readCharacteristic, characteristic)
    }

    fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        bleQueue.remove()
        nextAction()
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?) {
        if (characteristic != null) {
            addAction(ActionType.writeCharacteristic, characteristic)
        } else {
            Log.d(TAG, "No Char")
        }
    }

    /**
     * The value travels with the characteristic and is copied in only when the operation starts,
     * so several queued writes to one characteristic each send their own bytes.
     */
    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic?, value: ByteArray) {
        if (characteristic != null) {
            addAction(ActionType.writeCharacteristicValue, WriteCharacteristicOperation(characteristic, value))
        } else {
            Log.d(TAG, "No Char")
        }
    }

    fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        bleQueue.remove()
        nextAction()
    }


    /**
     * Only an entry into an empty queue starts work; later entries wait for the completion
     * callbacks to advance the queue.
     */
    private fun addAction(actionType: ActionType, obj: Any) {
        bleQueue.add(Action(actionType, obj))
        if (bleQueue.size == 1) {
            nextAction()
        }
    }

    /**
     * started is the Boolean returned by BluetoothGatt, null when there is no gatt, or a
     * non-Boolean for an unknown type. With a null gatt, each queued operation is dropped in turn
     * until the queue is empty.
     */
    private fun nextAction() {
        if (bleQueue.isEmpty()) {
            return
        }
        val action = bleQueue.element()

        val started = if (ActionType.writeDescriptor == action.type) {
            mBluetoothGatt?.writeDescriptor(action.`object` as BluetoothGattDescriptor)
        } else if (ActionType.writeCharacteristic == action.type) {
            mBluetoothGatt?.writeCharacteristic(action.`object` as BluetoothGattCharacteristic)
        } else if (ActionType.writeCharacteristicValue == action.type) {
            val operation = action.`object` as WriteCharacteristicOperation
            // The value is set just before the write, when earlier queued writes on the same
            // characteristic have already completed.
            operation.mChar.value = operation.mValue
            mBluetoothGatt?.writeCharacteristic(operation.mChar)
        } else if (ActionType.readCharacteristic == action.type) {
            mBluetoothGatt?.readCharacteristic(action.`object` as BluetoothGattCharacteristic)
        } else {
            Log.e("BLEQueue", "Undefined Action found")
        }
        // An operation the stack refuses gets no callback, so it is dropped here and the next one
        // starts.
        if (started != true) {
            bleQueue.remove()
            nextAction()
        }
    }

    enum class ActionType {
        writeDescriptor, readCharacteristic, writeCharacteristic, writeCharacteristicValue;
    }

    /**
     * object holds a descriptor, a characteristic or a WriteCharacteristicOperation matching type,
     * and nextAction casts it on that basis.
     */
    data class Action(val type: ActionType, val `object`: Any)

    data class WriteCharacteristicOperation(var mChar: BluetoothGattCharacteristic, var mValue: ByteArray)
}
// vim: expandtab:tabstop=4:softtabstop=4:shiftwidth=4:smarttab:autoindent
