/*
 * Top-level configuration record for the bundled plugin: the debug guard mode, the journal
 * settings and one switch per module, each described with Doc, with the guard and the module
 * switches marked Privileged. DEFAULTS is what WPluginsPlugin hands its kernel runtime, which
 * reads the guard mode and the journal's keepDays back out of it.
 */
package dev.torrivan.w.bundle;

import dev.torrivan.w.api.config.Doc;
import dev.torrivan.w.api.config.Privileged;
import dev.torrivan.w.kernel.DebugGuard;
import dev.torrivan.w.kernel.KernelConfig;

public record WPluginsConfig(
	@Doc("""
	Catches plugins that block a tick thread or touch the world from the wrong region.
	off: never check. warn: log each problem once, with a stack trace.
	fail: throw an error, for test servers and CI.""")
	@Privileged(reason = "Debug guard controls runtime safety checks and can only be edited on disk.")
	DebugGuard.Mode debugGuard,

	@Doc("The event journal in w.db: who did what, when and why, for audits.")
	KernelConfig.JournalSettings journal,

	@Doc("Turn bundled modules on or off. Changing these takes effect on the next server restart.")
	@Privileged(reason = "Enabling or disabling loaded modules requires editing config.yml directly and restarting.")
	WPluginsConfig.Modules modules
)
{
	/**
	 * Guard off, a journal keepDays of 90, and all four modules switched on.
	 */
	public static final WPluginsConfig DEFAULTS =
		new WPluginsConfig(
			DebugGuard.Mode.OFF,
			new KernelConfig.JournalSettings(90),
			new Modules(
				true,
				true,
				true,
				true
			)
		);

	/**
	 * Components are positional: DEFAULTS fills them in this order, so reordering them changes
	 * which default each switch receives.
	 */
	public record Modules(
		@Doc("W Economy: double-entry ledger, Vault/VaultUnlocked provider, /bal, /pay, /baltop, /eco.")
		boolean economy,
		@Doc("W Claims: golden-shovel land claims, trust groups, subclaims, web map markers, Bedrock Dialog UI.")
		boolean claims,
		@Doc("W Rules: PvP modes, combat tag, Lifesteal, item/dimension bans, farm caps, death penalties.")
		boolean rules,
		@Doc("W Essentials: Folia-native homes, warps, spawn, TPA, RTP, /back, Dialog UI, EssentialsX importer.")
		boolean essentials
	)
	{
	}
}
