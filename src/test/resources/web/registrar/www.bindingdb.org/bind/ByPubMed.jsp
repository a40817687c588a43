<html><head><title>BindingDB: Articles by PubMed ID</title></head>
<body>
<a href="/jsp/dbsearch/PrimarySearch_pubmed.jsp?pubmed=12345678&pubmed_submit=Search">12345678</a>
<a href="http://www.ncbi.nlm.nih.gov/pubmed/12345678">PubMed</a>
</body></html>
