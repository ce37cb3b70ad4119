// Stand-in for Tinker's UpgradePatch: the patch algorithm handed to TinkerInstaller (never run here).
package com.tencent.tinker.lib.patch;

public class UpgradePatch {
}
