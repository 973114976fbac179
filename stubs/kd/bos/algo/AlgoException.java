/* Stand-in for the platform: an error of the data-set (algo) layer. */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    public AlgoException(String message) {
        super(message);
    }
}
