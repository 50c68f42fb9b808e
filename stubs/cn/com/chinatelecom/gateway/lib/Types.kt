// Stand-in for the China Telecom gateway library inside the carrier login SDK (see README): only
// named as field types in ctcc/a.java.
package cn.com.chinatelecom.gateway.lib

interface PreCodeListener

class o
