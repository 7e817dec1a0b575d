// Stand-in for the vault library's registry (see SharedPreferenceVault): vaults by index, for the
// life of the process.
package com.bottlerocketstudios.vault;

import android.util.SparseArray;

public class SharedPreferenceVaultRegistry {

    private static final SharedPreferenceVaultRegistry INSTANCE = new SharedPreferenceVaultRegistry();
    private final SparseArray<SharedPreferenceVault> vaults = new SparseArray<>();

    public static SharedPreferenceVaultRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized SharedPreferenceVault getVault(int index) {
        return vaults.get(index);
    }

    public synchronized void addVault(int index, String prefFileName, String keyAlias, SharedPreferenceVault vault) {
        vaults.put(index, vault);
    }
}
