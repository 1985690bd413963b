/*
 * Stores sound clips as AES-GCM encrypted, gzipped WAV files under a key held in the Android
 * keystore, and reads them back. wave builds the WAV bytes that write compresses and encrypts;
 * read reverses this, and source serves its output to a media player. pattern assigns a category
 * string from 16 kHz PCM, and label turns the last dash-separated part of a file name into display
 * text.
 */
package com.ixdalio

import android.media.MediaDataSource
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.math.abs
import kotlin.math.sqrt

object SleepClipVault {
    private const val alias = "ixdalio-sleep-clips-v1"
    // Header of current clips (gzipped payload); old clips store the WAV uncompressed.
    private val magic = byteArrayOf(0x41, 0x4C, 0x43, 0x02)
    private val oldMagic = byteArrayOf(0x41, 0x4C, 0x43, 0x01)
    private const val maxBytes = 1_000_000L

    /**
     * Returns the existing key; only when it is absent and create is true is a 256-bit GCM key
     * generated, otherwise check throws IllegalStateException.
     */
    private fun key(create:Boolean):SecretKey{
        val store = KeyStore.getInstance("AndroidKeyStore").apply{load(null)}
        (store.getKey(alias,null) as? SecretKey)?.let{return it}
        check(create) {"Recording key unavailable"}
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build())
        return generator.generateKey()
    }
    fun isClip(f:File)= f.isFile && f.extension in listOf("alc","wav")
    // 16 kHz, mono, 16-bit PCM WAV header followed by the samples.
    fun wave(pcm:ByteArray):ByteArray{
        // RIFF size is 36 plus the data size, so 1,000 PCM bytes give 1,036 there and a 1,044-byte
        // array; the byte rate of 32,000 is 16,000 samples times 2 bytes.
        val out = ByteBuffer.allocate(44+pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply{
            put("RIFF".toByteArray()).putInt(36+pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(pcm.size).put(pcm)
        }
        return out.array()
    }
    // File layout: magic (4 bytes), GCM IV (12 bytes), ciphertext of the gzipped WAV.
    fun write(f:File,wav:ByteArray)=synchronized(this){
        require(wav.size in 44..maxBytes.toInt())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply{init(Cipher.ENCRYPT_MODE,key(true));updateAAD(magic)}
        val iv = cipher.iv
        // read takes bytes 4 to 15 as the IV, so any other length would misalign the layout.
        check(iv.size==12)
        val compressed = ByteArrayOutputStream().also{output->
            GZIPOutputStream(output).use{it.write(wav)}
        }.toByteArray()
        f.writeBytes(magic+iv+cipher.doFinal(compressed))
    }
    fun read(f:File):ByteArray{
        require(isClip(f) && f.length() in 44..maxBytes+64)
        val data = f.readBytes()
        // Clips with a .wav extension are stored unencrypted and returned as read.
        if(f.extension=="wav") return data
        require(data.copyOfRange(0,4).let{it.contentEquals(magic)||it.contentEquals(oldMagic)})
        val cipher=Cipher.getInstance("AES/GCM/NoPadding")
        // Reading never creates a key. The file's own header is the AAD, so a changed header or
        // body makes doFinal throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE,key(false),GCMParameterSpec(128,data.copyOfRange(4,16)))
        cipher.updateAAD(data.copyOfRange(0,4))
        val plain = cipher.doFinal(data.copyOfRange(16,data.size))
        if(data.copyOfRange(0,4).contentEquals(oldMagic)) return plain
        return try{
            GZIPInputStream(ByteArrayInputStream(plain)).use{input->
                ByteArrayOutputStream().also{output->
                    val chunk=ByteArray(8192)
                    // Decompression throws IllegalArgumentException once the output would pass
                    // maxBytes, which bounds memory when a small file expands greatly.
                    while(true){val read=input.read(chunk); if(read<0)break; require(output.size()+read<=maxBytes); output.write(chunk,0,read)}
                }.toByteArray()
            }
        }finally{plain.fill(0)}
    }
    fun source(f:File):MediaDataSource{
        val bytes=read(f)
        return object:MediaDataSource(){
            override fun getSize()=bytes.size.toLong()
            override fun readAt(position:Long,buffer:ByteArray,offset:Int,size:Int):Int{
                // Positions outside the clip signal end of data, and reads near the end are
                // shortened: a 100-byte clip read at 90 for 20 bytes returns 10.
                if(position !in 0 until bytes.size) return -1
                val count=minOf(size,bytes.size-position.toInt())
                System.arraycopy(bytes,position.toInt(),buffer,offset,count)
                return count
            }
            // After close, later reads return zeros.
            override fun close(){bytes.fill(0)}
        }
    }
    // Classifies a clip from the variation and periodicity of 0.1 s energy frames and the zero-crossing rate.
    fun pattern(pcm:ByteArray):String{
        val samples=ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val window=1_600
        // Each 1,600-sample frame lasts 0.1 s, so fewer than 10 frames (under one second) yields
        // "sound".
        val count=samples.remaining()/window
        if(count<10) return "sound"
        val energies=DoubleArray(count){index->
            var total=0.0
            for(offset in 0 until window){val value=samples[index*window+offset].toDouble();total+=value*value}
            sqrt(total/window)
        }
        val mean=energies.average(); val variation=sqrt(energies.map{(it-mean)*(it-mean)}.average())/maxOf(mean,1.0)
        // Autocorrelation of the energy envelope over lags of 0.8 to 4 s; below 16 frames the
        // range is empty and repetition stays 0.
        val maximumLag=minOf(40,count/2); var repetition=0.0
        for(lag in 8..maximumLag){var product=0.0;var left=0.0;var right=0.0
            for(i in lag until count){val a=energies[i]-mean;val b=energies[i-lag]-mean;product+=a*b;left+=a*a;right+=b*b}
            repetition=maxOf(repetition,product/maxOf(sqrt(left*right),1.0))
        }
        var crossings=0;var direction=0
        // Only swings past ±80 count, so low-level noise around zero adds no crossings.
        for(i in 0 until samples.remaining()){val value=samples[i].toInt();if(value>80&&direction<0){crossings++;direction=1}else if(value<-80&&direction>0){crossings++;direction=-1}else if(direction==0&&abs(value)>80) direction=if(value>0)1 else -1}
        // Two crossings make one cycle, so 200 crossings in 16,000 samples gives 100 Hz.
        val frequency=crossings*8_000.0/maxOf(samples.remaining(),1)
        // The snorelike and voicelike rules must come before the broader rhythmic and variable
        // rules they overlap.
        return when{
            variation>.30&&repetition>.65&&frequency in 35.0..350.0->"snorelike"
            variation>.65&&frequency in 130.0..1_800.0->"voicelike"
            variation>.30&&repetition>.65->"rhythmic"
            variation>.65->"variable"
            else->"sustained"
        }
    }
    fun exportExtension(f:File)=if(f.nameWithoutExtension.endsWith("-aac")) "aac" else "wav"
    fun label(f:File)=when(f.nameWithoutExtension.removeSuffix("-aac").substringAfterLast("-")){
        "snorelike"->"Possible snore-like sound"
        "voicelike"->"Possible voice-like sound"
        "rhythmic"->"Rhythmic sound pattern"
        "sustained"->"Sustained sound pattern"
        "variable"->"Variable sound pattern"
        else->"Unclassified sound clip"}
}
