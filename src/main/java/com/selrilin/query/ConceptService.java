package com.selrilin.query;

import com.selrilin.query.kb.HealthConcept;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * RMI interface, so every argument and returned object must be serializable.
 */
public interface ConceptService extends Remote{
	/**
	 * 
	 * @param imuid
	 * @return health concept object containing the name, imuid and relationships in imuids only
	 * @throws RemoteException
	 */
	HealthConcept getHealthConcept( String imuid ) throws RemoteException;
	
	/**
	 * retrieve the lean connected drug concepts with names, imuids of the specified drug concept.
	 */
	 List<HealthConcept> getAllConnectedDrugConceptsForDrug( String imuid ) throws RemoteException;
}
