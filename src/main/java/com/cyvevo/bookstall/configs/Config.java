package com.cyvevo.bookstall.configs;

/**
 * Settings of one library look, given by its fabric.
 */
public abstract class Config {
}
