package com.bridenix.hw.security.provider.generic;

/**
 * A hardware security provider (smart card) the service may hold. No provider is set today.
 */
public interface IHWSecurityProvider {
}
