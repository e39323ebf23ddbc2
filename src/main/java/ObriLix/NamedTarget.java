package ObriLix;

class NamedTarget{
	String name="";
	CertificateChoice target = null;
}
