/*
 * Tags eight enable names, each with a fixed integer index.
 */
package cbsw.lhcb;

public enum FebGpioE {
	EC0FEB1EN(0), EC0FEB2EN(2), EC1FEB1EN(4), EC1FEB2EN(5),
	EC2FEB1EN(29), EC2FEB2EN(31), EC3FEB1EN(23), EC3FEB2EN(24);
	int index;
	FebGpioE(int index) {this.index = index;}
}
