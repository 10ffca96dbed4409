/*
 * XORs bytes with an RC4 keystream on their way to a wrapped stream. It uses the same ksa and prga
 * as RC4InputStream, so that class, given the same key and the bytes in the same order, restores
 * them. _s, _i and _j move forward by one keystream byte per byte written, whichever write method
 * is used.
 */
package com.synero.report2gov.encryption;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class RC4OutputStream extends OutputStream {
	
	private int[] _s;
	private OutputStream _stream;
	private int _i;
	private int _j;
	
	public RC4OutputStream(OutputStream stream, String key) throws UnsupportedEncodingException {
		_stream = stream;
		ksa(key);
	}
	
	private void ksa(String key) throws UnsupportedEncodingException {
		byte[] keyBytes = key.getBytes("UTF8");
		int keylength = keyBytes.length;
		
		this._s = new int[256];
		this._j = 0;
		this._i = 0;
		
		int i, j, tmp;
		
		for(i = 0; i < 256; i++) {
			this._s[i] = i;
		}
		
		for(i = 0, j = 0; i < 256; i ++) {
			j = (this._s[i] + j + keyBytes[i % keylength]) % 256;
			tmp = this._s[i];
			this._s[i] = this._s[j];
			this._s[j] = tmp;
		}
	}
	
	private int prga() {
		this._i = (this._i + 1) % 256;
		this._j = (this._j + this._s[this._i]) % 256;
		int tmp = this._s[this._i];
		this._s[this._i] = this._s[this._j];
		this._s[this._j] = tmp;
		
		tmp = this._s[(this._s[this._i] + this._s[this._j]) % 256];
		
		return tmp;
	}

    @Override
    public void write(int oneByte) throws IOException {
    	int data = oneByte;
    	int mask = prga();

		// mask is in 0..255, so only the low eight bits change; OutputStream.write keeps only
		// those eight bits of data.
		data = data ^ mask;
		
		_stream.write(data);
    }
    
    public void write(byte[] buffer) throws IOException {
    	// Results go into a new array, so the caller's buffer is left unchanged.
    	byte[] b = new byte[buffer.length];
    	
    	for(int i = 0; i < buffer.length; i++) {
			b[i] = (byte) (buffer[i] ^ prga());
		}
    	
    	_stream.write(b);
    }
    
    public void write(byte[] buffer, int offset, int length) throws IOException {
    	// Only length bytes starting at offset are encrypted, and only those are written.
    	byte[] b = new byte[length];
    	
    	for(int i = 0; i < length; i++) {
			b[i] = (byte) (buffer[offset + i] ^ prga());
		}
    	
    	_stream.write(b);
    }

	@Override
	public void close() throws IOException {
		_stream.close();
	}

	@Override
	public void flush() throws IOException {
		_stream.flush();
	}
}
