package com.zentavik.dj;

/**
 * How remote tracks are played; only streaming is offered.
 */
enum PlayerType
{
	STREAM
}
