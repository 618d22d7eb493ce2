// Stand-in for the voice assistant's SpeechEngineHandler type, which SpeechEngine only names.
package com.oppo.speechassist.engine.service;

public interface SpeechEngineHandler {
}
