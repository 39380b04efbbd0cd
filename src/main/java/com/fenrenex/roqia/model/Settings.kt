/*
 * An empty settings model with no fields or behaviour.
 */
package com.fenrenex.roqia.model

class Settings
