/*
 * XORs each byte read from a wrapped stream with an RC4 keystream. XOR is symmetric, so the same
 * class both encrypts and decrypts. The constructor runs ksa once to fill the 256-entry
 * permutation _s. After that, each byte read or skipped takes the next keystream byte from prga.
 * _s, _i and _j are the running cipher state shared by all the read and skip methods, so bytes
 * have to pass through in order and only once.
 */
package com.synero.report2gov.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class RC4InputStream extends InputStream {
	
	private int[] _s;
	private InputStream _stream;
	private int _i;
	private int _j;
	
	public RC4InputStream(InputStream stream, String key) throws UnsupportedEncodingException {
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
			// The key bytes repeat over the 256 steps. For example, a 4-byte key uses keyBytes[0]
			// at i = 0, 4, 8 and so on. The key must not be empty, because i % keylength divides
			// by its length.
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
		
		// The output byte is the permutation entry at the sum of the two just-swapped entries,
		// wrapped into 0..255.
		tmp = this._s[(this._s[this._i] + this._s[this._j]) % 256];
		
		return tmp;
	}

	@Override
	public int read() throws IOException {
		int data =  _stream.read();
		int mask = prga();
		
		// End of stream must stay -1
		if (data == -1) {
			return data;
		}
		
		data = data ^ mask;
		
		return data;
	}
	
	@Override
    public int read(byte[] b) throws IOException {
		int nbread = _stream.read(b);
		
		// At end of stream nbread is -1, so the loop does not run and -1 is returned unchanged.
		for(int i = 0; i < nbread; i++) {
			b[i] = (byte) (b[i] ^ prga());
		}
		
		return nbread;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int nbread = _stream.read(b, off, len);
		
		for(int i = 0; i < nbread; i++) {
			b[off + i] = (byte) (b[off + i] ^ prga());
		}
		
		return nbread;
	}

	@Override
	public void close() throws IOException {
		_stream.close();
	}

	@Override
	public int available() throws IOException {
		return _stream.available();
	}

	@Override
	public long skip(long count) throws IOException {
		// The keystream moves forward once for each requested byte before the wrapped stream is
		// skipped.
		for(long i = 0; i < count; i++) {
			prga();
		}
		return _stream.skip(count);
	}

	@Override
	public boolean markSupported() {
		// The cipher state cannot be wound back, so mark and reset could not replay bytes.
		return false;
	}
}
