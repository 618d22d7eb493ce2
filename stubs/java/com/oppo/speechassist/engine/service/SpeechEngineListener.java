// Stand-in for the voice assistant's SpeechEngineListener type, which SpeechEngine only names.
package com.oppo.speechassist.engine.service;

public interface SpeechEngineListener {
}
