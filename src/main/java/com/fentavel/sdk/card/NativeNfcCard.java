/*
 * Wraps the Android NFC adapter in reader mode and keeps a single IsoDep connection in static
 * state. Registering enables reader mode; each discovered tag is connected and then handed to the
 * listener. transceive and disConnect then act on that stored connection.
 */
package com.fentavel.sdk.card;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.fentavel.sdk.listener.OnNativeNfcDetectedListener;

import java.io.IOException;

public class NativeNfcCard {

    /**
     * All state is static, so every caller shares one adapter and one current IsoDep connection.
     */
    private static Context context;
    private static IsoDep isoDep = null;
    private static NfcAdapter nfcAdapter;
    private static volatile NativeNfcCard instance;

    public static NfcAdapter getNfcAdapter() {
        return nfcAdapter;
    }

    public void connect(Tag tag) {
        // IsoDep.get returns null for tags without ISO-DEP support. The connection is then left
        // null and transceive returns null.
        isoDep = IsoDep.get(tag);
        if (isoDep != null) {
        	Log.d("Debug" , "connect");
            try {
                isoDep.connect();  //open channel
            } catch (IOException e) {
                e.printStackTrace();
                // not connected: transceive returns null
                isoDep = null;
            }
        }
    }

    public void disConnect() {
        // The stored connection is cleared only when close succeeds.
        if (isoDep != null) {
            try {
                isoDep.close();//close channel
                isoDep = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    private NativeNfcCard() {
    }

    public static NativeNfcCard getInstance(Context mc) {
        if (instance == null) {
            synchronized (ICCard.class) {
                if (instance == null) {
                    // The context and adapter are taken from the first call only, and set before
                    // the instance is published. getDefaultAdapter returns null when the device
                    // has no NFC.
                    context = mc;
                    nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                    instance = new NativeNfcCard();
                }
            }
        }
        return instance;
    }

    public boolean isEnabled() {
        // devices without NFC hardware have no adapter
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public static byte[] transceive(byte[] data) throws IOException {
        // Static, and it always uses the connection from the most recent connect, whichever
        // instance made it.
        if (isoDep != null) {
            return isoDep.transceive(data);
        }
        return null;
    }

    public void NativeNfcCardRegister(Activity activity, int options, OnNativeNfcDetectedListener onNativeNfcDetectedListener) {
        // The adapter is used without a null check here, so this needs a device with NFC. The
        // connection is opened before the listener runs, so the listener can call transceive
        // straight away.
        nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                NativeNfcCard.this.connect(tag);
                onNativeNfcDetectedListener.onCardInfo(CardReaderTypeEnum.NATIVE_NFC_CARD, tag);
            }
        }, options, null);
    }

    public void NativeNfcCardUnRegister(Activity activity) {
        // Does nothing on devices without an adapter.
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }
}
