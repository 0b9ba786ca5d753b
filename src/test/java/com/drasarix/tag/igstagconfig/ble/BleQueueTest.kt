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

    @Test
    fun runsOneOperationAtATimeEachWithItsOwnValue() {
        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:20:01"))
        val started = mutableListOf<String>()
        // Records each operation the queue starts; the test plays the completions.
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                started += "write " + c.value.toHexStr()
            }

            override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                started += "read " + c.value.toHexStr()
            }
        })
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val c = BluetoothGattCharacteristic(UUID.randomUUID(),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        service.addCharacteristic(c)
        val queue = BleQueue(gatt)

        queue.writeCharacteristic(c, byteArrayOf(1))
        queue.writeCharacteristic(c, byteArrayOf(2))
        queue.readCharacteristic(c)
        assertEquals(listOf("write 01"), started)
        queue.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("write 01", "write 02"), started)
        queue.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS)
        assertEquals(listOf("write 01", "write 02", "read 02"), started)
    }
}
