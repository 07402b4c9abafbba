// Replacement for Brigadier's com.mojang.brigadier.Message: a text that can be shown.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
