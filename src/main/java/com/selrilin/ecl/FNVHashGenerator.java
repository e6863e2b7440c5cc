/*
 * Computes 32-bit and 64-bit FNV hashes of byte arrays: each starts from its offset basis and, for
 * every byte, multiplies by the prime and then XORs in the byte. Instances hold no state, so the
 * shared instance from getGenerator and any new instance give the same results.
 */
package com.selrilin.ecl;

public class FNVHashGenerator {
	/*
	 * 64 bit magic FNV-0 and FNV-1 prime
	 */
	private static final long fnv_64_prime = 0x100000001b3L;
	private static final long fnv1_64_init = 0xcbf29ce484222325L;

	/*
	 * 32 bit magic FNV-0 and FNV-1 prime
	 */
	private static final int fnv_32_prime = 0x01000193;
	private static final int fnv1_32_init = 0x811c9dc5;

	// singleton
	private static FNVHashGenerator generator = new FNVHashGenerator();

	public static FNVHashGenerator getGenerator() {
		return generator;
	}

	public long hash(byte[] bytes) {
		return hash64(bytes);
	}

	public long hash64(byte[] bytes) {
		long hval = fnv1_64_init;

		// Multiplication wraps modulo 2^64, and an empty array returns fnv1_64_init unchanged.
		for (byte b : bytes) {
			hval *= fnv_64_prime;
			hval ^= b;
		}

		return hval;
	}

	public int hash32(byte[] bytes) {
		int hval = fnv1_32_init;

		for (byte b : bytes) {
			hval *= fnv_32_prime;
			hval ^= b;
		}

		return hval;
	}

	// test
	public static void main(String[] args) throws Exception {
		FNVHashGenerator fnv = FNVHashGenerator.getGenerator();
		for (String s : args) {
			byte[] bytes = s.getBytes("UTF-8");
			long hash = fnv.hash(bytes);
			int hash32 = fnv.hash32(bytes);
			System.out.printf("%016x (%d)", hash, hash);
			System.out.printf(" : %08x : %d <- %s%n", hash32, hash32, s);
		}
		System.out.flush();
	}
}
