package com.selrilin.query.textmining;

import com.selrilin.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Word sense service: one WsdClassifier per supported term, trained at start from the training
 * files <term>.train in wsd_train_dir (lines "sense\ttext\tsource"); the compiled models are written
 * to wsd_model_dir. The classifier type is wsd_classifier_id (0-8, default 0). A term whose
 * classifier is not trained (fewer than two senses in its file) is not supported.
 */
public class WsdService {

	private static final Logger LOGGER = Logger.getLogger(WsdService.class);
	private static final String TRAIN_SUFFIX = ".train";

	private static WsdService _instance = null;

	private Map<String, WsdClassifier> classifiers = new TreeMap<String, WsdClassifier>();

	private WsdService() {
		Config config = Config.getConfig("qe");
		File train_dir = new File(config.getValue("wsd_train_dir"));
		File model_dir = new File(config.getValue("wsd_model_dir"));
		int id = config.getValueAsInt("wsd_classifier_id", 0);
		model_dir.mkdirs();
		File[] files = train_dir.listFiles();
		if (files == null) {
			LOGGER.error("no wsd training directory " + train_dir);
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (name.endsWith(TRAIN_SUFFIX)) {
				String term = name.substring(0, name.length() - TRAIN_SUFFIX.length()).toLowerCase();
				WsdClassifier classifier = new WsdClassifier(term, id);
				if (classifier.train(f, model_dir)) {
					classifiers.put(term, classifier);
				}
			}
		}
		LOGGER.info("wsd terms: " + classifiers.keySet());
	}

	public static synchronized void init() {
		if (_instance == null) {
			_instance = new WsdService();
		}
	}

	public static WsdService get() {
		init();
		return _instance;
	}

	public List<String> getSupportedTermList() {
		return new ArrayList<String>(classifiers.keySet());
	}

	public boolean hasTerm(String term) {
		return term != null && classifiers.containsKey(term.toLowerCase());
	}

	/**
	 * The sense of the term in the sentence, the best category of the term's classifier.
	 */
	public ContextTermSense classifySentence(String term, String sentence) {
		ContextTermSense cts = new ContextTermSense(sentence, term);
		WsdClassifier classifier = classifiers.get(term.toLowerCase());
		if (classifier != null) {
			cts.addSense(classifier.classify(sentence.toLowerCase()).bestCategory());
		}
		return cts;
	}
}
