/*
 * Declares an empty class with no fields or methods.
 */
package com.mojang.authlib.yggdrasil;

public class YggdrasilGameProfileRepository {
}
