package EvriVex.algo;

/**
 * Message integrity code over data with a key.
 */
public abstract class IntegrityAlgorithm
{
	public abstract byte[] code(byte[] key, byte[] data);
}
