/*
 * Holds two 33-bit registers that act as one chain: pushBit and shiftOut move low's top six bits
 * into high, and shiftIn moves high's lowest bit into low's top bit.
 */
package com.galdario.weldatro;

class BitWindow
{
	public long high = 0L;
	public long low = 0L;

	private void mask()
	{
		high = high & 0x1ffffffffL;
		low = low & 0x1ffffffffL;
	}

	public void shiftIn()
	{
		if ((high & 1) != 0)
			low |= 0x100000000L;
		high >>= 1;
	}

	public int shiftOut()
	{
		long longi = 63L;
		int i = (int) ((high >> 27) & longi);
		high <<= 6;
		high |= (low >> 27) & longi;
		low <<= 6;
		return i;
	}

	public void pushBit(int bit)
	{
		high <<= 6;
		high |= (low >> 27) & 63;
		low <<= 6;
		low |= bit;
		mask();
	}
}
