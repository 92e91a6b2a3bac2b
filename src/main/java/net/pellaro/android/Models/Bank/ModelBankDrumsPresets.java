package net.pellaro.android.Models.Bank;

// SKELETON: signatures only, so that the tree compiles; replaced by the real class.

public class ModelBankDrumsPresets {
	public static String[] presetsNames = {};
	public static int[][][] presetsEvents = {};
}
