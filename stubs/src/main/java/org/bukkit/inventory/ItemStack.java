// Stand-in for Bukkit's org.bukkit.inventory.ItemStack: only the members W calls.
package org.bukkit.inventory;

import dev.torrivan.w.standin.StandinItemMeta;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * ItemStack is marked Cloneable, so the super.clone() call in clone() cannot throw and the
 * AssertionError branch never runs; clone() then copies the meta and the enchantment map so the
 * copy shares neither with this stack.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandinItemMeta meta;
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : meta == null ? new StandinItemMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((StandinItemMeta) meta).copy();
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return enchantments.containsKey(enchantment);
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        enchantments.put(enchantment, level);
    }

    /** Same type, meta and enchantments; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta == null || meta.isEmpty() ? null : meta,
                other.meta == null || other.meta.isEmpty() ? null : other.meta) && enchantments.equals(other.enchantments);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.copy();
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && isSimilar(s) && amount == s.amount;
    }

    @Override
    public int hashCode() {
        // Hashes only the type and amount, unlike Bukkit, whose hash also covers the item's meta.
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }

    // The stand-in's own format: type, amount, enchantments, then name, lore and persistent data,
    // with components written as MiniMessage.
    public static byte[] serializeItemsAsBytes(Collection<ItemStack> items) {
        MiniMessage mm = MiniMessage.miniMessage();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(items.size());
            for (ItemStack item : items) {
                ItemStack it = item == null ? new ItemStack(Material.AIR, 0) : item;
                out.writeUTF(it.type.name());
                out.writeInt(it.amount);
                out.writeInt(it.enchantments.size());
                for (var e : it.enchantments.entrySet()) {
                    out.writeUTF(e.getKey().toString());
                    out.writeInt(e.getValue());
                }
                StandinItemMeta m = it.meta == null ? new StandinItemMeta() : it.meta;
                out.writeUTF(m.displayName() == null ? "" : "=" + mm.serialize(m.displayName()));
                List<Component> lore = m.lore() == null ? List.of() : m.lore();
                out.writeInt(m.lore() == null ? -1 : lore.size());
                for (Component line : lore) out.writeUTF(mm.serialize(line));
                Map<NamespacedKey, Object> data = m.getPersistentDataContainer().values();
                out.writeInt(data.size());
                for (var e : data.entrySet()) {
                    out.writeUTF(e.getKey().asString());
                    out.writeUTF(e.getValue() instanceof Boolean ? "z" : "b");
                    out.writeUTF(e.getValue().toString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        MiniMessage mm = MiniMessage.miniMessage();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                ItemStack it = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                for (int n = in.readInt(); n > 0; n--) {
                    String name = in.readUTF();
                    int level = in.readInt();
                    // Every enchantment except the curse of vanishing is read and dropped here,
                    // unlike Paper's serialization, which keeps all of the item's data.
                    if (name.equals(Enchantment.VANISHING_CURSE.toString())) it.enchantments.put(Enchantment.VANISHING_CURSE, level);
                }
                StandinItemMeta m = new StandinItemMeta();
                String name = in.readUTF();
                if (!name.isEmpty()) m.displayName(mm.deserialize(name.substring(1)));
                int loreSize = in.readInt();
                if (loreSize >= 0) {
                    List<Component> lore = new ArrayList<>();
                    for (int n = 0; n < loreSize; n++) lore.add(mm.deserialize(in.readUTF()));
                    m.lore(lore);
                }
                for (int n = in.readInt(); n > 0; n--) {
                    NamespacedKey key = NamespacedKey.fromString(in.readUTF());
                    String kind = in.readUTF();
                    String value = in.readUTF();
                    // Each persistent value comes back as a Boolean or a Byte, whatever type was
                    // stored, unlike Bukkit's container, which keeps each value's own type.
                    m.getPersistentDataContainer().values().put(key, kind.equals("z") ? (Object) Boolean.valueOf(value) : Byte.valueOf(value));
                }
                if (!m.isEmpty()) it.meta = m;
                items[i] = it;
            }
            return items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
