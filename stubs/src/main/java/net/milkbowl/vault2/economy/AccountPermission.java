// Stand-in for VaultUnlocked's net.milkbowl.vault2.economy.AccountPermission: W only names the type.
package net.milkbowl.vault2.economy;

public enum AccountPermission {
}
