/*
 * Checks under Robolectric that BleQueue starts one GATT operation at a time, and goes on to the
 * next either when the test hands it a completion or when the stack refuses an operation. The
 * shadow reports each started operation to a recorder, not to the queue, so the queue hears of a
 * completion only when the test calls its callback by hand.
 */
package com.drasarix.tag.igstagconfig.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.drasarix.tag.igstagconfig.toHexStr

import java.util.UUID

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class BleQueueTest {
    private val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:20:01"))
    private val started = mutableListOf<String>()
    private val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    init {
        // Records each operation the queue starts; the test plays the completions.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is read when the operation starts, so each entry shows the value the
                // queue gave that operation, such as "write 01".
                started += "write " + c.value.toHexStr()
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                started += "read " + c.value.toHexStr()
            }
        })
    }

    private fun characteristic(properties: Int): BluetoothGattCharacteristic {
        val c = BluetoothGattCharacteristic(UUID.randomUUID(), properties, 0)
        service.addCharacteristic(c)
        return c
    }

    @Test
    fun runsOneOperationAtATimeEachWithItsOwnValue() {
        // Both writes and the read share this one characteristic, so each entry shows whether an
        // operation kept its own value or took the last one set.
        val c = characteristic(BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE)
        val queue = BleQueue(gatt)

        queue.writeCharacteristic(c, byteArrayOf(1))
        queue.writeCharacteristic(c, byteArrayOf(2))
        queue.readCharacteristic(c)
        // Three operations are queued but only the first has started, since none has completed
        // yet.
        assertEquals(listOf("write 01"), started)
        queue.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("write 01", "write 02"), started)
        // The second completion starts the read, which finds 02, the value the last write left in
        // place.
        queue.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("write 01", "write 02", "read 02"), started)
    }

    @Test
    fun anOperationTheStackRefusesMakesWayForTheNext() {
        val readOnly = characteristic(BluetoothGattCharacteristic.PROPERTY_READ)
        val queue = BleQueue(gatt)

        // This characteristic has no PROPERTY_WRITE. The expected "read 01" shows the read started
        // with no completion played, and that the characteristic still held the 01 meant for the
        // refused write.
        queue.writeCharacteristic(readOnly, byteArrayOf(1))
        queue.readCharacteristic(readOnly)
        assertEquals(listOf("read 01"), started)
    }
}
