/*
 * Service contract with a start and a stop call for PCL.
 */
package cz.alnolix.ingpcl.services;

public interface IIngCZService {


    public void startPCL();

    public void stopPCL();
}
